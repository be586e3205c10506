/*
 * Drives HighScoreMIDlet end to end in a headless MicroEmulator against a score server process
 * started once for the class. The emulator, MIDlet, display and the server's printed lines are
 * static and shared; newPhone empties the record stores and builds a fresh canvas before each
 * test, and backToTheGame leaves the canvas after it. Tests type into forms, choose commands
 * through each screen's listener and press keys, then read back the texts the canvas draws,
 * polling with short sleeps because screens change on other threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighScoreCanvasTest {
    static final int LEFT = -6;
    static final int RIGHT = -7;
    static HighScoreMIDlet midlet;
    static Display display;
    static Process server;
    static String serverAddress;
    /**
     * The reader thread adds lines while serverLine iterates, so iteration runs inside
     * synchronized (serverLines), as synchronizedList requires.
     */
    static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
    HighScoreCanvas canvas;

    /** The score server's stand-in on a free loopback port, as the README starts it; the phone's gateway points at it. */
    @BeforeClass
    public static void startServerAndEmulator() throws Exception {
        serverAddress = "127.0.0.1:" + freePort();
        // Launches the server's single source file with the tests' own JDK; merging stderr lets
        // one reader see all of its output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/scoreserver/ScoreServer.java",
                serverAddress.substring(10)).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Drains the output for the server's whole life so it never stalls on a full pipe; the
        // loop ends at end of stream or when destroy closes the stream.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = output.readLine()) != null; ) {
                        serverLines.add(line);
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        serverLine("score server on");
        System.setProperty("wap.proxy", serverAddress);
        System.setProperty("java.awt.headless", "true");
        // The MIDlet comes from the test class path and record stores live in memory; the loop
        // below waits for the start.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HighScoreMIDlet"});
        // Polls every 50 ms for up to 5 s; startApp making the form current marks the MIDlet as
        // started.
        for (int i = 0; i < 100 && (midlet == null || display.getCurrent() == null); i++) {
            Thread.sleep(50);
            midlet = (HighScoreMIDlet) MIDletBridge.getCurrentMIDlet();
            display = midlet == null ? null : Display.getDisplay(midlet);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Port 0 lets the system choose; the socket is closed before returning, leaving a port that
     * nothing listens on for now.
     */
    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** The line that the server printed with that text, waiting for it. */
    static String serverLine(String text) throws Exception {
        // 300 checks 50 ms apart give the server about 15 s to print the line.
        for (int i = 0; i < 300; i++) {
            synchronized (serverLines) {
                for (String line : serverLines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the server printed no line with " + text + ": " + serverLines);
    }

    /** Every test starts on a phone that never ran the game: empty record stores, then the MIDlet's start. */
    @Before
    public void newPhone() throws Exception {
        // listRecordStores gives null when the suite has no record stores, as on the first run.
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        // networkViewed is static and outlives restart, so it is reset here to keep one test's
        // network view out of the next.
        HighScoreCanvas.networkViewed = false;
        restart();
        waitShown(midlet.form);
    }

    /** Back to the game's screen with the right soft key, which ends the canvas's thread before the next phone. */
    @After
    public void backToTheGame() throws Exception {
        // Stops as soon as another screen is current; from the phone number prompt two presses
        // reach the game.
        for (int i = 0; i < 3 && display.getCurrent() == canvas; i++) {
            press(RIGHT);
        }
        Thread.sleep(200);
    }

    /** What a new start of the program does: the MIDlet creates the canvas, which reads the record stores. */
    void restart() {
        // Clearing the field defeats startApp's null check, so a new canvas is built and the form
        // is shown again.
        midlet.canvas = null;
        midlet.startApp();
        canvas = midlet.canvas;
    }

    /** The texts that the canvas draws on its screen now. */
    String screen() {
        final StringBuffer texts = new StringBuffer();
        // paint runs on the test's thread with a Graphics that keeps only drawString texts, one
        // per line and without positions, so a table row reads as the rank, the name and the score
        // on three lines.
        canvas.paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
            }

            public void setColor(int color) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }
        });
        return texts.toString();
    }

    /**
     * 150 checks 20 ms apart, about 3 s; the assertion message is the screen's text.
     */
    void waitScreen(String text) throws Exception {
        for (int i = 0; i < 150 && !screen().contains(text); i++) {
            Thread.sleep(20);
        }
        assertTrue(screen(), screen().contains(text));
    }

    /** A key press on the canvas, pressed again until the screen answers (the canvas reads keys every 100 ms). */
    void press(int keyCode) throws Exception {
        String before = screen();
        Displayable current = display.getCurrent();
        for (int i = 0; i < 20; i++) {
            canvas.keyPressed(keyCode);
            for (int wait = 0; wait < 5; wait++) {
                Thread.sleep(100);
                // Up to 20 presses with 500 ms of waiting each; if nothing changes it returns
                // quietly and the caller's next check fails.
                if (!screen().equals(before) || display.getCurrent() != current) {
                    return;
                }
            }
        }
    }

    void pressGame(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    /** Chooses the command of that label on a screen, as the phone does: through the screen's CommandListener. */
    static void choose(Displayable screen, String label) throws Exception {
        // These Displayable methods aren't public, so they are looked up as declared methods and
        // opened with setAccessible.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** The phone shows its screens a moment after setCurrent. */
    static void waitShown(Displayable screen) throws Exception {
        for (int i = 0; i < 150 && display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        assertSame(screen, display.getCurrent());
    }

    static Displayable waitShown(String title) throws Exception {
        // Matches by title for screens the test holds no reference to, returning the screen so its
        // fields can be filled.
        for (int i = 0; i < 150 && !title.equals(display.getCurrent().getTitle()); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, display.getCurrent().getTitle());
        return display.getCurrent();
    }

    /** Types a score in the game's screen and chooses Result: the canvas shows "Your Score". */
    void showResult(int score) throws Exception {
        ((TextField) midlet.form.get(0)).setString(String.valueOf(score));
        // Index 0 is the form's only item, the score field; Result makes the MIDlet parse it and
        // call showResult with game id 1.
        choose(midlet.form, "Result");
        waitShown(canvas);
    }

    /** Opens the name form with FIRE, types the name and chooses back. */
    Form typeName(String name) throws Exception {
        pressGame(Canvas.FIRE);
        Form nameForm = (Form) waitShown("Input Name");
        ((TextField) nameForm.get(0)).setString(name);
        // "back" confirms the typed name, while "Cancel" keeps the earlier one.
        choose(nameForm, "back");
        return nameForm;
    }

    /** A whole result: score, name, left soft key to the phone number screen, then right soft key twice back to the game. */
    void playResult(int score, String name) throws Exception {
        showResult(score);
        typeName(name);
        waitShown(canvas);
        press(LEFT);
        press(RIGHT);
        press(RIGHT);
        waitShown(midlet.form);
    }

    /** A result with a name and a phone number, uploaded: the phone then shows the network table or the failure. */
    void uploadResult(int score, String name) throws Exception {
        showResult(score);
        typeName(name);
        waitShown(canvas);
        // The left soft key confirms the name and opens the phone number prompt, where FIRE opens
        // its form.
        press(LEFT);
        pressGame(Canvas.FIRE);
        Form phoneForm = (Form) waitShown("Input mobile number");
        ((TextField) phoneForm.get(0)).setString("5550100");
        choose(phoneForm, "back");
        waitShown(canvas);
        press(LEFT);
        // Up to 5 s for the wait text to go; it returns either way, leaving the check to the
        // caller.
        for (int i = 0; i < 250 && screen().contains("Please wait...."); i++) {
            Thread.sleep(20);
        }
    }

    void showLocalTable() throws Exception {
        choose(midlet.form, "Highscore");
        waitShown(canvas);
        assertTrue(screen().contains("Local Highscore"));
    }

    @Test
    public void startWritesTheTableOnceAndReadsItBackLater() throws Exception {
        // The first start writes a five-row table to the store "score"; with false,
        // openRecordStore throws if that store is missing.
        RecordStore store = RecordStore.openRecordStore("score", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        midlet.startApp();
        assertSame(canvas, midlet.canvas);

        restart();
        showLocalTable();
        // A page holds four rows, each a rank, the name "Points" and 0, then the two soft key
        // labels.
        assertEquals("Local Highscore\n1\nPoints\n0\n2\nPoints\n0\n3\nPoints\n0\n4\nPoints\n0\nCheck\nReturn\n", screen());
    }

    @Test
    public void localTablePagesAndReturnsToTheGame() throws Exception {
        showLocalTable();
        assertFalse(screen().contains("5\n"));
        pressGame(Canvas.DOWN);
        assertTrue(screen().contains("5\nPoints\n0\n"));
        pressGame(Canvas.UP);
        assertTrue(screen().contains("1\nPoints\n0\n"));
        press(RIGHT);
        waitShown(midlet.form);
    }

    @Test
    public void resultWithANameIsSavedThenAsksForThePhoneNumber() throws Exception {
        showResult(150);
        assertTrue(screen().startsWith("Your Score : \n 150\nInput ur name:\n"));
        typeName("alice");
        waitShown(canvas);
        assertTrue(screen().contains("alice"));
        press(LEFT);
        assertTrue(screen().startsWith("Plz input\nPhone Number:\n"));
        pressGame(Canvas.FIRE);
        // Cancel leaves the number form unfilled and goes back to the prompt; RIGHT then returns
        // to the score screen.
        choose(waitShown("Input mobile number"), "Cancel");
        waitShown(canvas);
        press(RIGHT);
        assertTrue(screen().startsWith("Your Score : \n 150\nInput ur name:\n"));
        press(LEFT); // the same name confirmed again keeps one row of the result
        press(RIGHT);
        press(RIGHT);
        waitShown(midlet.form);
        showLocalTable();
        assertTrue(screen().startsWith("Local Highscore\n1\nalice\n150\n2\nPoints\n0\n"));
    }

    @Test
    public void scoresLandInRankOrderAndANewCanvasReadsThem() throws Exception {
        // Each result is saved when confirmed; after the restart the store alone yields the order
        // 300, 200, 150 above a zero row.
        playResult(150, "ann");
        playResult(300, "bob");
        playResult(200, "cy");
        restart();
        showLocalTable();
        assertTrue(screen().startsWith("Local Highscore\n1\nbob\n300\n2\ncy\n200\n3\nann\n150\n4\nPoints\n0\n"));
    }

    @Test
    public void aLowerScoreBecomesTheExtraRowAndIsNotSaved() throws Exception {
        // 0 only ties the five starting rows, and a tie does not enter the table.
        showResult(0);
        typeName("dan");
        waitShown(canvas);
        press(LEFT);
        assertTrue(screen().startsWith("Plz input\nPhone Number:\n"));
        press(RIGHT);
        press(LEFT);
        // The private names array, read by reflection, holds the five rows plus a sixth for this
        // result, labelled "The score u got" instead of the typed name.
        Field names = HighScoreCanvas.class.getDeclaredField("names");
        names.setAccessible(true);
        String[] rows = (String[]) names.get(canvas);
        assertEquals(6, rows.length);
        assertEquals("The score u got", rows[5]);
        press(RIGHT);
        press(RIGHT);

        restart();
        showLocalTable();
        assertFalse(screen().contains("dan"));
    }

    @Test
    public void anEmptyOrTooLongNameIsRefusedAndCancelKeepsTheName() throws Exception {
        showResult(150);
        typeName("alice");
        waitShown(canvas);
        // An empty name brings an alert titled "Mistake !", and then the same name form returns.
        Form nameForm = typeName("");
        waitShown("Mistake !");
        waitShown(nameForm);
        ((TextField) nameForm.get(0)).setString("\u5f20\u4e09\u674e\u56db\u738b");
        // A five-character name is refused the same way.
        choose(nameForm, "back");
        waitShown("Mistake !");
        waitShown(nameForm);
        ((TextField) nameForm.get(0)).setString("bob");
        choose(nameForm, "Cancel");
        waitShown(canvas);
        assertTrue(screen().contains("alice"));
    }

    @Test
    public void checkBeforeAnyNetworkTableShowsOverRecords() throws Exception {
        showLocalTable();
        // Before any network table is seen, Check shows "Over records", and FIRE goes back to the
        // local table.
        press(LEFT);
        assertTrue(screen().contains("Your Score info\nOver records\n"));
        pressGame(Canvas.FIRE);
        assertTrue(screen().contains("Local Highscore"));
    }

    @Test
    public void anUploadedResultIsShownInTheNetworkTable() throws Exception {
        // The server keeps every upload in memory across tests, so this 900 is ranked among the
        // other tests' uploads too.
        uploadResult(900, "alice");
        waitScreen("Network Highscore");
        assertTrue(screen().contains("alice\n900\n"));
        assertTrue(screen().contains("\nur best score : 900\nHighest network ranking:"));
        // The printed request body carries the phone field and the str field with game id 1,
        // model, score, name and a last field.
        assertTrue(serverLine("_1_N7210_900_alice_123456").contains("upload.aspx phone=5550100&str=ZZ 0*SCO_"));
    }

    @Test
    public void afterANetworkViewCheckShowsTheNetworkTable() throws Exception {
        // Seeing the network table sets networkViewed, which survives restart, so Check on the new
        // canvas's local table shows the network table again.
        uploadResult(700, "carol");
        waitScreen("Network Highscore");
        press(RIGHT);
        press(RIGHT);
        waitShown(midlet.form);
        restart();
        showLocalTable();
        press(LEFT);
        waitScreen("Network Highscore");
        assertTrue(screen().contains("carol\n700\n"));
        assertTrue(screen().contains("\nur best score : 700\n"));
    }

    @Test
    public void activityShowsThePrizeAndTheWinnersAndSendsTheClaim() throws Exception {
        // 99000 tops every score the other tests upload, so the server's PA line marks this upload
        // first and the Activity screen appears.
        uploadResult(99000, "winner");
        waitScreen("Activity");
        // serve prints "... -> OK account N" for an upload, so removing everything through "OK
        // account " leaves the id N.
        String account = serverLine("_99000_winner_").replaceAll(".* -> OK account ", "");
        pressGame(Canvas.FIRE);
        waitScreen("Active content");
        assertTrue(screen().contains("The winner is called at the"));
        press(LEFT);
        waitScreen("Moderate results\n");
        assertTrue(screen().contains("Winners:\nwinner 99000\n"));
        assertTrue(screen().contains("5550100"));
        // This left soft key sends the claim; the server's sure.aspx line carries the phone and
        // that id.
        press(LEFT);
        waitScreen("Customer service has recieved");
        serverLine("sure.aspx phone=5550100&id=" + account + " ");
        press(LEFT);
        waitShown(midlet.form);
    }

    @Test
    public void anAnswerWithoutThePrizeSectionStillShowsTheTable() throws Exception {
        // A one-off server on a free loopback port answers any path with only the three T lines,
        // without the PA and RA lines or the prize text.
        HttpServer noPrize = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noPrize.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = "T:|0\r\nT:0|1\r\nT:1|amy|50|".getBytes();
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        noPrize.start();
        // The gateway points at it for this upload only; finally restores the class's server even
        // when the upload fails.
        System.setProperty("wap.proxy", "127.0.0.1:" + noPrize.getAddress().getPort());
        try {
            uploadResult(300, "bob");
        } finally {
            System.setProperty("wap.proxy", serverAddress);
            noPrize.stop(0);
        }
        waitScreen("Network Highscore");
        assertTrue(screen().contains("amy\n50\n"));
    }

    @Test
    public void withNoServerTheUploadSaysConnectionFailed() throws Exception {
        // A freshly freed port, where nothing listens.
        System.setProperty("wap.proxy", "127.0.0.1:" + freePort());
        try {
            uploadResult(500, "dora");
        } finally {
            System.setProperty("wap.proxy", serverAddress);
        }
        waitScreen("Connection failed\nPlease check your handset settings\nTry agin later\n");
    }
}
