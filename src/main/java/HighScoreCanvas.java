/*
 * Shows a high-score screen on a full-screen canvas, keeping a five-row local table in a record
 * store and exchanging scores with a remote server over HTTP. A background thread, started by
 * showResult or startGame, drives a state machine held in state. On each 100 ms tick it repaints,
 * reads the key captured by keyPressed, and moves between the local table, name and phone entry,
 * upload, download, the network table, the prize text and the claim screens. Text is entered on
 * separate forms whose commands come back through commandAction. Server replies are split by
 * parseResponse into table rows and texts, which layoutText paginates and drawText renders.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class HighScoreCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Height in pixels of one table row; rowsPerPage and the y position of every row are derived
     * from it.
     */
    private int rowHeight = 40;
    /**
     * True only after a download has succeeded and parseResponse has filled messages with table
     * rows; false means messages holds the three-line connection error.
     */
    private boolean networkLoaded = false;

    private Display display;
    /**
     * Screen restored whenever the user leaves this canvas.
     */
    private Displayable returnScreen;
    private TextField nameField;
    private TextField phoneField;
    /**
     * Which form is open: 1 for the name field, 2 for the phone field; commandAction branches on
     * it.
     */
    private int inputMode;

    private static Font font = Font.getDefaultFont();

    /**
     * Server paths, appended to the host chosen in postRequest: surePath receives the phone claim,
     * uploadPath the score, downloadPath the table query.
     */
    private String surePath = "/scorewithprize/sure.aspx";
    private String uploadPath = "/scorewithprize/upload.aspx";
    private String downloadPath = "/scorewithprize/download.aspx";

    /**
     * Creation time of the local store, written once to record 4 and sent with every upload and
     * download as an identifier of this install.
     */
    private long timestamp;
    private int gameId;
    private int score;
    private String playerName;
    /**
     * Written to record 2 and appended to the upload payload; nothing in this class changes it.
     */
    private String password = "123456";
    private String payload = "";
    private String requestBody;
    private String phone = "";
    /**
     * accountId and prizeFlag are parsed from the promotion part of the download reply; when both
     * are nonzero, the winners screen enables the phone claim.
     */
    private int accountId;
    private int prizeFlag;
    /**
     * Cleared when the claim request fails, so state 7 shows the failure text; state 7 sets it
     * back to true before returning to state 6.
     */
    private boolean sent = true;
    /**
     * Set once the current result has been merged into the table, so going back to the name step
     * from the phone step does not shift rows a second time.
     */
    private boolean resultEntered;
    /**
     * Static and persisted by saveFlags, so it outlives an instance; once true, a later
     * construction treats the local table as non-empty and Check fetches the network table.
     */
    public static boolean networkViewed;
    /**
     * Loop flag for run; clearing it ends the thread after the current tick.
     */
    private boolean running = true;

    private int width;
    private int height;

    /**
     * One-based table position the new score takes; scores.length + 1 means it beat no entry.
     */
    private int insertIndex;
    /**
     * Horizontal offset added to the network table and error text; it starts at 0 and is not
     * changed in this class.
     */
    private int shiftX = 0;
    private int titleColor = 0xcbd8f2;
    /**
     * Rows shown in the local table: 5, or 6 while an extra row holds a score that missed the
     * table. names and scores grow and shrink with it through addName, addScore and dropLastRow.
     */
    private int rowCount = 5;
    /**
     * Sizes messages in parseResponse at four slots per entry, leaving room for the three-slot
     * summary row.
     */
    private int maxEntries = 5;
    /**
     * Index of the last network table row; paint draws networkRows + 1 rows.
     */
    private int networkRows = 5;
    private String[] names = new String[rowCount];
    private String[] scores = new String[rowCount];
    private Command backCommand = new Command("back", Command.BACK, 1);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);
    private Form form;
    /**
     * Holds either error lines or, after a download, table fields in groups of three per row: a
     * left-hand text, then two lines drawn in the middle.
     */
    private String[] messages;
    /**
     * True between showResult and the upload; it labels the left button "upload" and sends the
     * confirm key in state 0 to the upload step.
     */
    private boolean canUpload = false;
    private char[] winnersText;
    private char[] prizeText;
    /**
     * Game action and raw key code of the last press, written by keyPressed on the UI thread and
     * cleared by run after every tick, so each press acts once.
     */
    private int lastAction;
    private int lastKey;
    /**
     * Number of table rows that fit between the title and the buttons, (height - 60) / rowHeight;
     * on a 208-pixel screen that is 148 / 40 = 3.
     */
    private int rowsPerPage = 0;
    /**
     * When true, Check in state 0 shows the notice of state 8 instead of downloading the network
     * table.
     */
    private boolean localEmpty = false;
    /**
     * Zero-based page of the table being shown; run resets it whenever state changes.
     */
    private int pageIndex = 0;
    /**
     * Counts loop ticks; tick % 3 makes the scroll arrows bob by up to two pixels.
     */
    private int tick = 0;
    public int state = 0; // 0 local scores, 1 name input, 2 uploading, 3 fetching network scores, 4 network scores, 5 prize text, 6 winners and phone input, 7 send result, 8 no records notice, 9 phone number input
    /**
     * Starts true and is not changed in this class, so postRequest always takes the proxy branch.
     */
    private boolean useWapProxy = true;
    private boolean newHighScore = false;
    /**
     * Set by showResult; while it is set and the network table is loaded, the Activity button
     * leads to the prize screen. It is cleared once used or when leaving a loaded network table.
     */
    private boolean pendingActivity = false;
    /**
     * Progress markers written by postRequest as the connection advances; every slot starts as
     * "_".
     */
    public String[] trace = new String[10];

    /**
     * textWidth and maxTextHeight are set per screen before layoutText runs; lineStarts, lineEnds
     * and pageStarts are its results, and pageStarts holds one-based line numbers.
     */
    private int textWidth;
    private int maxTextHeight;
    private int[] lineStarts;
    private int[] lineEnds;
    private int[] pageStarts;
    private int pageCount;
    private int lineCount;
    /**
     * One-based page of the wrapped text shown in states 5 and 6, kept between 1 and pageCount.
     */
    private int scrollPos = 1;
    private int textX = 10;
    /**
     * Wrapped text starts below the title: 15 pixels plus one font line.
     */
    private int textY = 15 + font.getHeight();
    /**
     * Vertical step between wrapped text lines: the font height plus 3 pixels.
     */
    private static int lineHeight = font.getHeight() + 3;

    public String tipText = "Advance,while eleminating the Redblock Monster,the eventual defeat of the button of the maze big Fiendish Minotaur Si.After obtaining the moneter to attempt the worning prop stage";

    /**
     * Reads the local table from the "score" store, or creates it. The store keeps five records: 1
     * the player name as UTF, 2 the password bytes, 3 all names then all scores as UTF strings, 4
     * the timestamp as text, and 5 a length table. Errors anywhere are swallowed, leaving whatever
     * fields were set before the failure.
     */
    public HighScoreCanvas(Display display, Displayable screen) {
        for (int i = 0; i < 10; i++) {
            trace[i] = "_";
        }

        this.display = display;
        this.returnScreen = screen;
        this.width = getWidth();
        this.height = getHeight();
        this.rowsPerPage = (this.height - 60) / this.rowHeight;
        // Must run before the store is read, because the branch for existing data uses
        // networkViewed to set localEmpty.
        loadFlags();

        try {
            RecordStore store = RecordStore.openRecordStore("score", true);

            // An empty store means first run: default rows are written, and the records are added
            // in this order so they get IDs 1 to 5, the IDs that the read branch and run rely on.
            if (store.getNumRecords() <= 0) {
                this.localEmpty = true;
                System.out.println("no rms data");
                this.playerName = "";

                ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                DataOutputStream nameStream = new DataOutputStream(nameBytes);

                try {
                    nameStream.writeUTF(this.playerName);
                    nameStream.close();
                    nameBytes.close();

                    byte[] data = nameBytes.toByteArray();
                    store.addRecord(data, 0, data.length);
                } catch (IOException ioError) {
                    ;
                }

                byte[] passBytes = this.password.getBytes();
                store.addRecord(passBytes, 0, passBytes.length);

                // The default table is five rows named "Points" with score "0".
                for (int i = 0; i < this.names.length; i++) {
                    this.names[i] = "Points";
                }

                for (int i = 0; i < this.scores.length; i++) {
                    this.scores[i] = "0";
                }

                ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
                DataOutputStream scoreStream = new DataOutputStream(scoreBytes);

                try {
                    for (int i = 0; i < this.names.length; i++) {
                        scoreStream.writeUTF(this.names[i]);
                    }

                    for (int i = 0; i < this.names.length; i++) {
                        scoreStream.writeUTF(this.scores[i]);
                    }

                    scoreStream.close();
                    scoreBytes.close();

                    byte[] scoreData = scoreBytes.toByteArray();

                    try {
                        store.addRecord(scoreData, 0, scoreData.length);
                    } catch (RecordStoreNotOpenException rms) {
                        ;
                    } catch (RecordStoreException rms) {
                        ;
                    }
                } catch (IOException ioError) {
                    ;
                }

                this.timestamp = System.currentTimeMillis();
                String tsText = String.valueOf(this.timestamp);
                byte[] tsBytes = tsText.getBytes();

                store.addRecord(tsBytes, 0, tsBytes.length);

                // The length table has names.length * 2 + 3 bytes, 13 for five rows: byte 0 is the
                // name length, byte 1 the password length, bytes 2 + 2i and 3 + 2i the lengths of
                // name i and score i, and the last byte the length of the timestamp text.
                byte[] lengths = new byte[this.names.length * 2 + 3];
                lengths[0] = (byte) this.playerName.length();
                lengths[1] = (byte) this.password.length();
                lengths[this.names.length * 2 + 3 - 1] = (byte) tsText.length();

                for (int i = 0; i < this.names.length; i++) {
                    lengths[2 + i * 2] = (byte) this.names[i].length();
                    lengths[2 + i * 2 + 1] = (byte) this.scores[i].length();
                }

                store.addRecord(lengths, 0, lengths.length);

                for (int i = 0; i < 5; i++) {
                    System.out.println(this.scores[i]);
                }
            } else {
                // For existing data, the local table counts as empty until the network table has
                // been viewed once, as remembered in the "lxx" store.
                if (networkViewed) {
                    this.localEmpty = false;
                } else {
                    this.localEmpty = true;
                }

                // Only the last byte of the length table is used, to cut the timestamp text to its
                // stored length before parsing it.
                byte[] header = store.getRecord(5);

                byte tsLength = header[header.length - 1];

                System.out.println(tsLength);

                try {
                    byte[] nameRecord = store.getRecord(1);
                    ByteArrayInputStream nameIn = new ByteArrayInputStream(nameRecord);
                    DataInputStream nameStream = new DataInputStream(nameIn);

                    this.playerName = nameStream.readUTF();
                    nameIn.close();
                    nameStream.close();
                } catch (InvalidRecordIDException rms) {
                    ;
                } catch (RecordStoreNotOpenException rms) {
                    ;
                } catch (RecordStoreException rms) {
                    ;
                }

                // The password record is read, but its contents are not used.
                store.getRecord(2);

                byte[] tsRecord = store.getRecord(4);

                this.timestamp = Long.parseLong((new String(tsRecord)).substring(0, tsLength));

                try {
                    byte[] scoreRecord = store.getRecord(3);
                    ByteArrayInputStream scoreIn = new ByteArrayInputStream(scoreRecord);
                    DataInputStream scoreStream = new DataInputStream(scoreIn);

                    // Names and scores are read in the order they were written, all names first;
                    // scores are trimmed so that Integer.parseInt in showResult accepts them.
                    for (int i = 0; i < this.names.length; i++) {
                        this.names[i] = "";
                        this.names[i] = scoreStream.readUTF();
                    }

                    for (int i = 0; i < this.scores.length; i++) {
                        this.scores[i] = "";
                        this.scores[i] = scoreStream.readUTF();
                        this.scores[i] = this.scores[i].trim();
                    }

                    scoreIn.close();
                    scoreStream.close();
                } catch (InvalidRecordIDException rms) {
                    ;
                } catch (RecordStoreNotOpenException rms) {
                    ;
                } catch (RecordStoreException rms) {
                    ;
                }
            }

            store.closeRecordStore();
        } catch (Exception ignore) {
            ;
        }

        for (int i = 0; i < 5; i++) {
            System.out.println(this.scores[i]);
        }
    }

    /**
     * Prepares the name-entry step for a finished game and starts the tick thread. insertIndex is
     * found by scanning from the bottom row up and keeping the smallest position whose score is
     * beaten: with scores 500, 400, 300, 200, 100 and a score of 350, positions 5, 4 and 3 are
     * beaten, so insertIndex is 3. A score that beats none leaves it at scores.length + 1, with
     * newHighScore false.
     */
    public final void showResult(int gameid, int score) {
        this.pageIndex = 0;
        this.tick = 0;
        this.state = 0;
        // Removes any extra sixth row left from a previous result, so scores.length is 5 during
        // the scan below.
        dropLastRow();
        this.gameId = gameid;
        this.score = score;
        this.playerName = "";
        this.resultEntered = false;
        this.running = true;
        new Thread(this).start();
        this.insertIndex = this.scores.length + 1;

        for (int i = this.scores.length; i > 0; i--) {
            if (score > Integer.parseInt(this.scores[i - 1].trim())) {
                this.insertIndex = i;
            }
        }

        this.state = 1;
        this.pageIndex = 0;
        this.canUpload = true;
        this.newHighScore = this.insertIndex != this.scores.length + 1;
        this.pendingActivity = true;
        this.display.setCurrent(this);
    }

    /**
     * Shows the table for a new game with score 0; with canUpload false, the confirm key in state
     * 0 queries the network table instead of uploading. It does not reset state.
     */
    public final void startGame(int gameid) {
        this.gameId = gameid;
        this.score = 0;
        this.pageIndex = 0;
        this.tick = 0;
        this.canUpload = false;
        this.pendingActivity = false;
        dropLastRow();
        this.running = true;
        new Thread(this).start();
        this.display.setCurrent(this);
    }

    /**
     * Each pass repaints synchronously, then acts on the key captured since the previous pass,
     * then sleeps 100 ms, until running is cleared.
     */
    public final void run() {
        int previousState = 0;

        while (running) {
            ++this.tick;

            // Any state change seen at the top of a pass returns the table to its first page.
            if (previousState != this.state) {
                this.pageIndex = 0;
            }

            // serviceRepaints waits until paint has run, so paint sees the state as it was before
            // this pass changes it.
            this.repaint();
            this.serviceRepaints();
            previousState = this.state;

            switch (this.state) {
                case 0:
                    if (this.lastAction == UP && this.pageIndex > 0) {
                        --this.pageIndex;
                    }

                    // The last page index is (rowCount - 1) / rowsPerPage; with 5 rows and 3 per
                    // page that is 4 / 3 = 1, so pages 0 and 1.
                    if (this.lastAction == DOWN && this.pageIndex < (this.rowCount - 1) / this.rowsPerPage) {
                        ++this.pageIndex;
                    }

                    // Key code -7 is handled as Return, matching the right-hand button: it stops
                    // the thread and shows returnScreen.
                    if (this.lastKey == -7) {
                        this.running = false;
                        this.state = 0;
                        dropLastRow();
                        this.display.setCurrent(this.returnScreen);
                    }

                    // Only FIRE, game action 20 or key code -6 go past here; any other key leaves
                    // the table as it is.
                    if (this.lastAction != FIRE && this.lastAction != 20 && this.lastKey != -6) {
                        break;
                    }

                    // After a game, the confirm key uploads; otherwise it downloads the network
                    // table, or shows the notice of state 8 while localEmpty holds.
                    if (this.canUpload) {
                        this.state = 2;
                    } else if (!this.localEmpty) {
                        this.state = 3;
                    } else {
                        this.state = 8;
                    }
                    break;

                case 1:
                    if (this.lastKey == -7) {
                        this.running = false;
                        this.state = 0;
                        this.display.setCurrent(this.returnScreen);
                    }

                    // Key -6 commits the entered name; an empty name opens the name form instead.
                    if (this.lastKey == -6) {
                        if (this.playerName != " " && this.playerName.length() != 0) {
                            if (this.newHighScore) {
                                // Shifts the rows from insertIndex down by one and drops the
                                // bottom row: with insertIndex 3 and five rows, row 4 moves to 5
                                // and row 3 to 4, then array index 2 takes the new entry.
                                // resultEntered stops a second shift when the player comes back
                                // from the phone step.
                                for (int i = this.names.length - 1; i >= this.insertIndex && !this.resultEntered; i--) {
                                    this.names[i] = this.names[i - 1];
                                    this.scores[i] = this.scores[i - 1];
                                }

                                this.names[this.insertIndex - 1] = this.playerName;
                                this.scores[this.insertIndex - 1] = String.valueOf(this.score);

                                // Rewrites records 1, 2, 3 and 5 in place; record 4 keeps the
                                // original timestamp, so only its length is recomputed for the
                                // length table.
                                try {
                                    RecordStore store = RecordStore.openRecordStore("score", true);

                                    ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                                    DataOutputStream nameStream = new DataOutputStream(nameBytes);

                                    try {
                                        nameStream.writeUTF(this.playerName);
                                        nameStream.close();
                                        nameBytes.close();

                                        byte[] data = nameBytes.toByteArray();

                                        store.setRecord(1, data, 0, data.length);
                                    } catch (IOException ioError) {
                                        ;
                                    }

                                    byte[] passBytes = this.password.getBytes();

                                    store.setRecord(2, passBytes, 0, passBytes.length);

                                    ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
                                    DataOutputStream scoreStream = new DataOutputStream(scoreBytes);

                                    try {
                                        for (int i = 0; i < this.names.length; i++) {
                                            scoreStream.writeUTF(this.names[i]);
                                        }

                                        for (int i = 0; i < this.names.length; i++) {
                                            scoreStream.writeUTF(this.scores[i]);
                                        }

                                        scoreStream.close();
                                        scoreBytes.close();

                                        byte[] scoreData = scoreBytes.toByteArray();

                                        try {
                                            store.setRecord(3, scoreData, 0, scoreData.length);
                                        } catch (RecordStoreNotOpenException rms) {
                                            ;
                                        } catch (RecordStoreException rms) {
                                            ;
                                        }
                                    } catch (IOException ioError) {
                                        ;
                                    }

                                    byte[] lengths = new byte[this.names.length * 2 + 3];
                                    lengths[0] = (byte) this.playerName.length();
                                    lengths[1] = (byte) this.password.length();
                                    lengths[this.names.length * 2 + 3 - 1] = (byte) String.valueOf(this.timestamp).length();

                                    for (int i = 0; i < this.names.length; i++) {
                                        lengths[2 + i * 2] = (byte) this.names[i].length();
                                        lengths[2 + i * 2 + 1] = (byte) this.scores[i].length();
                                    }

                                    store.setRecord(5, lengths, 0, lengths.length);
                                    store.closeRecordStore();
                                } catch (Exception ignore) {
                                    ;
                                }
                            } else if (!this.resultEntered) {
                                ++this.rowCount;
                                addName("The score u got");
                                addScore(String.valueOf(this.score));
                            }

                            this.resultEntered = true;
                            // The phone step follows the name, and the upload starts from state 9.
                            this.state = 9;
                        } else {
                            showNameInput();
                        }
                    }

                    if (this.lastAction == FIRE || this.lastAction == 20) {
                        showNameInput();
                    }
                    break;

                case 2:
                    int networkError = 0;

                    // The upload payload joins the timestamp, game id, a fixed token, score,
                    // player name and password with underscores after a fixed prefix, and is sent
                    // inside the form body as it is.
                    this.payload = "ZZ 0*SCO_" + this.timestamp + "_" + this.gameId + "_N7210_" + this.score + "_" + this.playerName + "_" + this.password;

                    try {
                        this.requestBody = "phone=" + this.phone + "&str=" + this.payload;
                        // The reply to the upload is not read; a successful upload falls through
                        // to state 3, which downloads the table that now includes this score.
                        postRequest(this.uploadPath, this.requestBody);
                    } catch (Exception exception) {
                        networkError = 1;
                    }

                    // Any exception from postRequest becomes the three-line error shown in state
                    // 4.
                    if (networkError != 0) {
                        this.messages = new String[3];
                        this.messages[0] = "Connection failed";
                        this.messages[1] = "Please check your handset settings";
                        this.messages[2] = "Try agin later";
                        this.networkLoaded = false;
                        this.state = 4;
                    } else {
                        this.state = 3;
                        this.localEmpty = false;
                    }
                    break;

                case 3:
                    networkError = 0;
                    String response = "";

                    try {
                        // Asks for the table using the install timestamp, the last score and the
                        // game id.
                        this.requestBody = "mc=" + this.timestamp + "&score=" + this.score + "&gameid=" + this.gameId;
                        response = postRequest(this.downloadPath, this.requestBody);
                    } catch (Exception exception) {
                        networkError = 1;
                        exception.printStackTrace();
                    }

                    if (networkError != 0) {
                        this.messages = new String[3];
                        this.messages[0] = "Connection failed";
                        this.messages[1] = "Please check your handset settings";
                        this.messages[2] = "Try agin later";
                        this.networkLoaded = false;
                        this.state = 4;
                    } else {
                        this.networkLoaded = true;
                        // parseResponse runs while state is still 3, so it appends the best-score
                        // summary row, which state 4 then draws.
                        parseResponse(response);
                        this.state = 4;
                    }
                    break;

                case 4:
                    // Activity leads to the prize text only after a game result and a successful
                    // download; the text is wrapped to the screen width minus 20 pixels and to a
                    // height that leaves room for the title and buttons.
                    if ((this.lastAction == FIRE || this.lastKey == -6 || this.lastAction == 20) && this.pendingActivity && this.networkLoaded) {
                        this.state = 5;
                        this.pendingActivity = false;
                        this.textWidth = this.width - 20;
                        this.maxTextHeight = this.height - font.getHeight() * 2 - 57;
                        clearLayout();
                        layoutText(font, this.prizeText);
                    }

                    // Return from the network table goes back to the local table without ending
                    // the thread.
                    if (this.lastKey == -7) {
                        this.state = 0;

                        if (this.networkLoaded) {
                            this.pendingActivity = false;
                        }

                        dropLastRow();
                    }

                    if (this.lastAction == UP && this.pageIndex > 0) {
                        --this.pageIndex;
                    }

                    // The last page here is networkRows / rowsPerPage, because rows 0 to
                    // networkRows are drawn.
                    if (this.lastAction == DOWN && this.pageIndex < this.networkRows / this.rowsPerPage) {
                        ++this.pageIndex;
                    }
                    break;

                case 5:
                    // The confirm key moves on to the winners text, wrapped to a shorter height
                    // that leaves room for the phone box.
                    if (this.lastAction == FIRE || this.lastKey == -6 || this.lastAction == 20) {
                        this.state = 6;
                        this.textWidth = this.width - 20;
                        this.maxTextHeight = this.height - font.getHeight() * 3 - 90;
                        clearLayout();
                        layoutText(font, this.winnersText);
                    }

                    if (this.lastKey == -7) {
                        this.running = false;
                        this.state = 0;
                        dropLastRow();
                        this.display.setCurrent(this.returnScreen);
                    }

                    if (this.lastAction == UP && this.scrollPos > 1) {
                        --this.scrollPos;
                    }

                    if (this.lastAction == DOWN && this.scrollPos < this.pageCount) {
                        ++this.scrollPos;
                    }
                    break;

                case 6:
                    if (this.lastKey == -6) {
                        // The test holds only when both accountId and prizeFlag are nonzero; then
                        // a missing phone opens the phone form and a present one sends the claim.
                        // In any other case the screen is left.
                        if (this.accountId != 0 && (this.accountId == 0 || this.prizeFlag != 0)) {
                            if (this.phone.length() == 0) {
                                showPhoneInput();
                            } else {
                                try {
                                    this.requestBody = "phone=" + this.phone + "&id=" + this.accountId;
                                    // The reply body is not used; only a failure matters, and
                                    // state 7 shows it.
                                    postRequest(this.surePath, this.requestBody);
                                } catch (Exception exception) {
                                    this.sent = false;
                                }

                                this.state = 7;
                            }
                        } else {
                            this.running = false;
                            this.state = 0;
                            dropLastRow();
                            this.display.setCurrent(this.returnScreen);
                        }
                    }

                    if (this.lastAction == FIRE || this.lastAction == 20) {
                        if (this.accountId != 0 && this.prizeFlag == 1) {
                            showPhoneInput();
                        }
                    }

                    if (this.lastAction == UP && this.scrollPos > 1) {
                        --this.scrollPos;
                    }

                    if (this.lastAction == DOWN && this.scrollPos < this.pageCount) {
                        ++this.scrollPos;
                    }
                    break;

                // After a failed claim the confirm key returns to the winners screen for a retry;
                // after a successful one it leaves.
                case 7:
                    if (this.lastAction == FIRE || this.lastKey == -6 || this.lastAction == 20) {
                        if (this.sent) {
                            this.running = false;
                            this.state = 0;
                            dropLastRow();
                            this.display.setCurrent(this.returnScreen);
                        } else {
                            this.state = 6;
                            this.sent = true;
                        }
                    }
                    break;

                // Notice screen: the confirm key returns to the local table.
                case 8:
                    if (this.lastAction == FIRE || this.lastKey == -6 || this.lastAction == 20) {
                        this.state = 0;
                    }
                    break;

                case 9:
                    if (this.lastKey == -6) {
                        // Key -6 with a phone number starts the upload, whose body carries the
                        // phone.
                        if (this.phone != "" && this.phone.length() != 0) {
                            this.state = 2;
                        } else {
                            showPhoneInput();
                        }
                    }

                    if (this.lastAction == FIRE) {
                        showPhoneInput();
                    }

                    if (this.lastKey == -7) {
                        // Key -7 goes back to the name step, where resultEntered keeps the table
                        // from shifting twice.
                        this.state = 1;
                    }
            }

            // Clearing both fields consumes the key, so a press acts in exactly one pass.
            this.lastAction = 0;
            this.lastKey = 0;

            try {
                Thread.sleep(100L);
            } catch (Exception ignore) {
            }
        }

        this.running = false;
    }

    /**
     * Draws the screen for the current state. Anchor 17 is HCENTER | TOP and anchor 20 is LEFT |
     * TOP in MIDP Graphics.
     */
    public final void paint(Graphics g) {
        g.setColor(0x8396c3);
        g.fillRect(0, 0, this.width, this.height + 20);
        g.setColor(0);
        switch (this.state) {
            case 0:
                g.setColor(this.titleColor);
                g.drawString("Local Highscore", this.width / 2, 4, 17);

                // Draws only the rows of the current page; each row's y is 32 plus its offset
                // within the page times rowHeight.
                for (int i = this.pageIndex * this.rowsPerPage; i < this.rowCount && i < this.pageIndex * this.rowsPerPage + this.rowsPerPage; i++) {
                    g.setColor(this.titleColor);
                    g.fillRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
                    g.setColor(0x122c71);
                    g.drawRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
                    g.setColor(0);
                    // Index 5 is the extra sixth row, drawn without a rank number.
                    if (i != 5) {
                        g.drawString(String.valueOf(i + 1), 8, 39 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 20);
                    }

                    g.setColor(0);
                    g.drawString(this.names[i], this.width / 2 + 7, 34 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
                    g.drawString(this.scores[i], this.width / 2 + 7, 32 + this.rowHeight / 2 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
                }

                if (this.pageIndex > 0) {
                    drawArrow(this.width / 2, 23 + this.tick % 3, g, true);
                }

                if (this.pageIndex < (this.rowCount - 1) / this.rowsPerPage) {
                    // The down arrow sits just below the last visible row; its y uses 40 directly
                    // rather than rowHeight.
                    drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, g, false);
                }

                if (this.canUpload) {
                    drawButton(20, this.height - 22, "upload", g);
                } else {
                    drawButton(20, this.height - 22, "Check", g);
                }

                drawButton(this.width - 20, this.height - 22, "Return", g);
                break;

            // Name entry and phone entry share one layout; only the labels and the value drawn in
            // the white box differ.
            case 1:
            case 9:
                if (this.state == 9) {
                    g.drawString("Plz input", 20, 10, 20);
                    g.drawString("Phone Number:", 20, 30, 20);
                } else {
                    g.drawString("Your Score : ", 20, 10, 20);
                    g.drawString(" " + this.score, this.width - font.stringWidth(String.valueOf(this.score)) - 15, 10 + font.getHeight() + 2, 20);
                    g.drawString("Input ur name:", 20, 30 + font.getHeight() + 2, 20);
                }

                drawButton(25, this.height - 22, "back", g);
                drawButton(this.width - 20, this.height - 22, "Return", g);
                g.setColor(0xf8f8f8);
                g.fillRect(5, 50 + font.getHeight() + 2, this.width - 10, 20);
                g.setColor(0);
                if (this.state == 9) {
                    g.drawString(this.phone, this.width / 2, 50 + font.getHeight() + 2, 17);
                } else {
                    g.drawString(this.playerName, this.width / 2, 50 + font.getHeight() + 2, 17);
                }
                break;

            case 2:
            case 3:
                // Index state - 2 picks the upload text in state 2 and the query text in state 3.
                String[] waitMessages = new String[]{"Uploading results", "inquiring the hiscore"};
                g.setColor(0);
                g.drawString(waitMessages[this.state - 2], this.width / 2, this.height / 2 - 30, 17);
                g.drawString("Please wait....", this.width / 2, this.height / 2, 17);
                break;

            case 4:
                // Without a loaded table, messages holds the error lines.
                if (!this.networkLoaded) {
                    for (int i = 0; i < this.messages.length; i++) {
                        g.drawString(this.messages[i], this.width / 2 + this.shiftX, this.height / 2 - 50 + i * 20, 17);
                    }
                } else {
                    g.setColor(this.titleColor);
                    g.drawString("Network Highscore", this.width / 2, 4, 17);
                    // Showing the network table persists networkViewed; saveFlags runs on every
                    // repaint while this screen is up.
                    networkViewed = true;
                    saveFlags();

                    // Row i draws messages[3i] at the left and messages[3i + 1] and [3i + 2] as
                    // two lines in the middle; the bound networkRows + 1 includes the summary row
                    // added by parseResponse.
                    for (int i = this.pageIndex * this.rowsPerPage; i < this.networkRows + 1 && i < this.pageIndex * this.rowsPerPage + this.rowsPerPage; i++) {
                        g.setColor(this.titleColor);
                        g.fillRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
                        g.setColor(0x122c71);
                        g.drawRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
                        g.setColor(0);
                        g.drawString(this.messages[i * 3], 8 + this.shiftX, 39 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 20);
                        g.setColor(0);
                        g.drawString(this.messages[i * 3 + 1], this.width / 2 + 7 + this.shiftX, 34 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
                        g.drawString(this.messages[i * 3 + 2], this.width / 2 + 7 + this.shiftX, 32 + this.rowHeight / 2 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, 17);
                    }

                    if (this.pageIndex > 0) {
                        drawArrow(this.width / 2, 23 + this.tick % 3, g, true);
                    }

                    if (this.pageIndex < this.networkRows / this.rowsPerPage) {
                        drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, g, false);
                    }

                    if (this.pendingActivity) {
                        drawButton(20, this.height - 22, "Activity", g);
                    }
                }

                drawButton(this.width - 20, this.height - 22, "Return", g);
                break;

            case 5:
                g.setColor(this.titleColor);
                g.drawString("Active content", this.width / 2, 4, 17);
                g.setColor(0);
                // drawText draws page scrollPos of the layout that run built for this screen.
                drawText(g, this.scrollPos, this.textX, this.textY, this.prizeText);
                g.setColor(this.titleColor);
                g.drawString("upload your score online", this.width / 2, this.height - 22 - 20, 17);
                drawButton(20, this.height - 22, "Yes", g);
                drawButton(this.width - 20, this.height - 22, "No", g);
                g.setColor(0);
                if (this.scrollPos > 1) {
                    drawArrow(this.width / 2, 21 + this.tick % 3, g, true);
                }

                if (this.scrollPos < this.pageCount) {
                    drawArrow(this.width / 2, this.height - 20 - this.tick % 3, g, false);
                }
                break;

            case 6:
                g.setColor(this.titleColor);
                g.drawString("Moderate results", this.width / 2, 4, 17);
                drawButton(20, this.height - 22, "back", g);
                g.setColor(0);
                drawText(g, this.scrollPos, this.textX, this.textY, this.winnersText);
                // The phone box and prompts appear only when the reply enabled a claim, matching
                // the test in state 6 of run.
                if (this.accountId != 0 && this.prizeFlag != 0) {
                    g.setColor(this.titleColor);
                    g.drawString("Input the phone number", 10, this.height - 50 - font.getHeight() * 2 - 3, 20);
                    g.drawString("Customer convenient links", 10, this.height - 50 - font.getHeight() - 3, 20);
                    g.setColor(0xf8f8f8);
                    g.fillRect(5, this.height - 50, this.width - 10, 20);
                    g.setColor(0);
                    g.drawString(this.phone, this.width / 2, this.height - 50, 17);
                }

                g.setColor(0);
                if (this.scrollPos > 1) {
                    drawArrow(this.width / 2, 21 + this.tick % 3, g, true);
                }

                if (this.scrollPos < this.pageCount) {
                    drawArrow(this.width / 2, this.height - 20 - this.tick % 3, g, false);
                }
                break;

            case 7:
                // sent chooses between the received text and the failure text.
                int failed = this.sent ? 0 : 1;
                String[] claimMessages = new String[]{"Customer service has recieved", "Transmission failed"};

                g.setColor(0);
                g.drawString(claimMessages[failed], this.width / 2, this.height / 2 - 30, 17);
                drawButton(20, this.height - 22, "back", g);
                break;

            case 8:
                g.setColor(0);
                g.drawString("Your Score info", this.width / 2, this.height / 2 - 30, 17);
                g.drawString("Over records", this.width / 2, this.height / 2, 17);
                drawButton(20, this.height - 22, "back", g);
        }

        g.setColor(0x122c71);
        g.drawRect(0, 0, this.width - 1, this.height - 1);
        g.drawRect(1, 1, this.width - 3, this.height - 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff0000);
    }

    /**
     * Runs on the UI thread and only records the press; run acts on it at its next tick.
     */
    public final void keyPressed(int keycode) {
        this.lastAction = this.getGameAction(keycode);
        this.lastKey = keycode;
    }

    /**
     * Replaces names with a copy one entry longer, with the new name last; five names become six.
     */
    private void addName(String name) {
        String[] copy = new String[this.names.length + 1];
        String[] insert = new String[]{name};

        System.arraycopy(this.names, 0, copy, 0, copy.length - 1);
        System.arraycopy(insert, 0, copy, copy.length - 1, 1);
        this.names = new String[copy.length];
        System.arraycopy(copy, 0, this.names, 0, this.names.length);
    }

    private void addScore(String score) {
        String[] copy = new String[this.scores.length + 1];
        String[] insert = new String[]{score};

        System.arraycopy(this.scores, 0, copy, 0, copy.length - 1);
        System.arraycopy(insert, 0, copy, copy.length - 1, 1);
        this.scores = new String[copy.length];
        System.arraycopy(copy, 0, this.scores, 0, this.scores.length);
    }

    /**
     * Replaces names with a copy holding all but the last entry; callers only shrink while a sixth
     * row exists.
     */
    private void removeLastName() {
        String[] copy = new String[this.names.length - 1];

        System.arraycopy(this.names, 0, copy, 0, copy.length);
        this.names = new String[copy.length];
        System.arraycopy(copy, 0, this.names, 0, this.names.length);
    }

    private void removeLastScore() {
        String[] copy = new String[this.scores.length - 1];

        System.arraycopy(this.scores, 0, copy, 0, copy.length);
        this.scores = new String[copy.length];
        System.arraycopy(copy, 0, this.scores, 0, this.scores.length);
    }

    /**
     * Shrinks only while an extra row exists, so the table never drops below five rows; both
     * arrays and rowCount change together.
     */
    private void dropLastRow() {
        if (this.rowCount > 5) {
            --this.rowCount;
            removeLastName();
            removeLastScore();
        }
    }

    /**
     * Sends data as a form-encoded POST to path and returns the whole reply decoded as UTF-8.
     * Exceptions pass to the caller, and the finally block closes whatever was opened.
     */
    private String postRequest(String path, String data) throws IOException {
        HttpConnection connection = null;
        OutputStream output = null;
        InputStream input = null;

        String response;
        try {
            // Proxy branch: connects to the host from the "wap.proxy" system property, or to a
            // fixed fallback address, and names the real server in the X-Online-Host header.
            if (this.useWapProxy) {
                connection = (HttpConnection) Connector.open("http://" + (System.getProperty("wap.proxy") != null ? System.getProperty("wap.proxy") : "10.0.0.172:80") + path);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-Online-Host", "www.scoreserver.example:80");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Pragma", "no-cache");
            } else {
                connection = (HttpConnection) Connector.open("http://www.scoreserver.example:80" + path);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Pragma", "no-cache");
            }

            this.trace[2] = "2";
            if (connection == null) {
                this.trace[2] = "1";
            }

            output = connection.openOutputStream();
            this.trace[3] = "3";
            output.write(data.getBytes());
            this.trace[4] = "4";
            this.trace[2] = "2";
            if (connection == null) {
                this.trace[2] = "1";
            }

            input = connection.openInputStream();
            this.trace[4] = "5";
            if (this.state == 6 && this.state == 2) {
                return " ";
            }

            ByteArrayOutputStream buf = new ByteArrayOutputStream();

            int ch;
            // Reads the reply one byte at a time until the end of the stream, since no content
            // length is used.
            while ((ch = input.read()) != -1) {
                buf.write(ch);
            }

            byte[] result = buf.toByteArray();

            response = new String(result, 0, result.length, "UTF-8");
        } finally {
            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }

            if (connection != null) {
                connection.close();
            }
        }

        return response;
    }

    /**
     * Handles the form commands: backCommand, labelled "back", accepts the field, while
     * cancelCommand keeps the old value. Both return to this canvas and drop the form.
     */
    public final void commandAction(Command command, Displayable screen) {
        switch (this.inputMode) {
            case 1:
                if (command == this.backCommand) {
                    // An invalid name keeps the form open; validateName has already shown the
                    // alert.
                    if (!validateName()) {
                        return;
                    }

                    this.playerName = this.nameField.getString().trim();
                    this.display.setCurrent(this);
                    this.form = null;
                    return;
                }

                if (command == this.cancelCommand) {
                    this.display.setCurrent(this);
                    this.form = null;
                }
                break;

            case 2:
                if (command == this.backCommand) {
                    // The phone text is taken as entered; the numeric field limits it to 11
                    // digits.
                    this.phone = this.phoneField.getString();
                    this.display.setCurrent(this);
                    this.form = null;
                    return;
                }

                if (command == this.cancelCommand) {
                    this.display.setCurrent(this);
                    this.form = null;
                }
        }
    }

    /**
     * Weighs the name: printable ASCII from '!' to '~' counts 1, and any other character, space
     * included, counts 2. An empty name or a weight over 8 fails: "Bob Lee" weighs 3 + 2 + 3 = 8
     * and passes, while "Bob Leeo" weighs 9 and fails. On failure an alert shows for 2000 ms.
     */
    private boolean validateName() {
        boolean check = true;
        String name = this.nameField.getString();
        int letterCount = 0;

        if (name.length() == 0) {
            check = false;
        }

        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch >= '!' && ch <= '~') {
                ++letterCount;
            } else {
                letterCount += 2;
            }
        }

        if (letterCount > 8) {
            check = false;
        }

        if (!check) {
            Alert alert = new Alert("Mistake !", "English users,name must not exceed the number of character .Please input ur name correctly and try agin.", null, null);
            alert.setTimeout(2000);
            this.display.setCurrent(alert);
        }

        return check;
    }

    /**
     * Opens the name form prefilled with the current name and limited to 8 characters; setting
     * inputMode to 1 routes its commands to the name branch of commandAction.
     */
    private void showNameInput() {
        this.nameField = new TextField("Name:", this.playerName, 8, TextField.ANY);
        this.form = new Form("Input Name");
        this.form.append(this.nameField);
        this.form.append("The name should be formed of english or chinese letters or numbers                                                \n");
        this.form.addCommand(this.backCommand);
        this.form.addCommand(this.cancelCommand);
        this.inputMode = 1;
        this.display.setCurrent(this.form);
        this.form.setCommandListener(this);
    }

    /**
     * Opens a numeric form of up to 11 digits prefilled with the current phone; inputMode 2 routes
     * its commands to the phone branch of commandAction.
     */
    private void showPhoneInput() {
        this.phoneField = new TextField("Phone Number:", this.phone, 11, TextField.NUMERIC);
        this.form = new Form("Input mobile number");
        this.form.append(this.phoneField);
        this.form.append("The handset number should be composed of numbers only   \n");
        this.form.addCommand(this.backCommand);
        this.form.addCommand(this.cancelCommand);
        this.inputMode = 2;
        this.display.setCurrent(this.form);
        this.form.setCommandListener(this);
    }

    /**
     * Draws four pixel rows forming a small triangle 5 pixels wide, with the tip at y, widening
     * downwards for an up arrow and upwards for a down arrow.
     */
    private static void drawArrow(int x, int y, Graphics g, boolean up) {
        if (up) {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 1, y + 2, 3, 1);
            g.fillRect(x - 2, y + 3, 5, 1);
        } else {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y - 1, 3, 1);
            g.fillRect(x - 1, y - 2, 3, 1);
            g.fillRect(x - 2, y - 3, 5, 1);
        }
    }

    /**
     * Draws a dark 34-by-20 box centred on x with a white outline and the label centred at y.
     */
    private static void drawButton(int x, int y, String text, Graphics g) {
        g.setColor(0x122c71);
        g.fillRect(x - 17, y - 1, 34, 20);
        g.setColor(0xffffff);
        g.drawRect(x - 17, y - 2, 34, 20);
        g.drawString(text, x, y, 17);
    }

    /**
     * Splits a download reply in one pass over its characters. Colons advance tagIndex up to 3 and
     * '|' advances delimiterCount; a 'P' two characters before a colon starts the promotion part,
     * and an 'R' starts the prize part. It then fills messages, winnersText, prizeText, accountId
     * and prizeFlag. An empty reply leaves all of them unchanged.
     */
    private void parseResponse(String response) {
        if (response.length() == 0) {
            return;
        }

        char[] chars = response.toCharArray();
        int tagIndex = 0;
        int delimiterCount = 0;
        String bestScore = "";
        String networkRank = "";
        String uploadRank = "";
        String promo = "";
        String prize = "";
        String rows = "";
        int hasPrize = 0;
        int hasPromo = 0;
        int contentIndex = 0;

        for (int i = 0; i < chars.length; i++) {
            // A tag of the form P?: or R?: is skipped whole by moving i past its three characters.
            if (i + 2 < chars.length && chars[i] == 'P' && chars[i + 2] == ':') {
                hasPromo = 1;
                i += 3;
            }

            if (i + 2 < chars.length && chars[i] == 'R' && chars[i + 2] == ':') {
                hasPrize = 1;
                i += 3;
            }

            if (i >= chars.length) {
                break;
            }

            // Only the first three colons count; at the third, one more character is skipped, and
            // rows collect from the character after that.
            if (chars[i] == ':') {
                if (tagIndex < 3) {
                    ++tagIndex;
                    if (tagIndex == 3) {
                        ++i;
                    }
                }
            }

            if (i >= chars.length) {
                break;
            }

            if (chars[i] == '|') {
                ++delimiterCount;
            }

            // Separators, 'P', 'T' and line ends are never copied into the number fields.
            if (chars[i] != '|' && chars[i] != ':' && chars[i] != 'P' && chars[i] != 'T' && chars[i] != '\n' && chars[i] != '\r') {
                // With tagIndex 1 after the first '|', characters form the best score; with
                // tagIndex 2, after the first '|' they form the network rank and after the second
                // the upload rank.
                if (tagIndex == 1 && delimiterCount == 1) {
                    bestScore += chars[i];
                }

                if (tagIndex == 2 && delimiterCount == 1) {
                    networkRank += chars[i];
                }

                if (tagIndex == 2 && delimiterCount == 2) {
                    uploadRank += chars[i];
                }
            }

            // Until a promotion tag appears, every character after the third colon, '|' included,
            // goes into rows.
            if (hasPromo == 0) {
                if (tagIndex == 3 && chars[i] != '\n' && chars[i] != '\r') {
                    rows += chars[i];
                }
            }

            // Promotion text runs from its tag until the prize tag.
            if (hasPromo != 0) {
                if (hasPrize == 0 && chars[i] != '\n' && chars[i] != '\r') {
                    promo += chars[i];
                }
            }

            // contentIndex counts characters from the prize tag on; from the third onward they
            // form the prize text.
            if (hasPrize != 0) {
                if (chars[i] != '\n' || chars[i] != '\r') {
                    ++contentIndex;
                }

                if (contentIndex > 2) {
                    prize += chars[i];
                }
            }
        }

        // The promotion text is split at its first two '|' into account id, prize flag and winners
        // text; a missing separator leaves the later parts empty.
        int sep = promo.indexOf('|');
        String accountPart = sep < 0 ? promo : promo.substring(0, sep);
        String info = sep < 0 ? "" : promo.substring(sep + 1);
        sep = info.indexOf('|');
        String flagPart = sep < 0 ? info : info.substring(0, sep);
        String winnerText = sep < 0 ? "" : info.substring(sep + 1);

        this.messages = new String[this.maxEntries * 4];
        if (rows.length() != 0) {
            int sepIndex = rows.indexOf('|');
            int slots = 0;

            // A field is stored only when a '|' follows it. "1|Ann|900|" stores "1", "Ann" and
            // "900" and stops with slots at 2, so networkRows becomes 2 / 3 = 0 and then 1, with
            // the summary in slots 3 to 5. Five full rows give slots 14, networkRows 4 then 5, and
            // the summary in slots 15 to 17, within the 20 allocated.
            while (sepIndex < rows.length()) {
                this.messages[slots] = rows.substring(0, sepIndex);
                sepIndex = (rows = rows.substring(sepIndex + 1)).indexOf('|');
                if (sepIndex == -1) {
                    break;
                }

                ++slots;
            }

            this.networkRows = slots / 3;
            // The summary row shows the upload rank in state 2, and the best score with the
            // network rank in state 3.
            if (this.state == 2) {
                ++this.networkRows;
                this.messages[this.networkRows * 3] = "";
                this.messages[this.networkRows * 3 + 1] = "Your Ranking : ";
                this.messages[this.networkRows * 3 + 2] = "No. " + uploadRank;
            }

            if (this.state == 3) {
                ++this.networkRows;
                this.messages[this.networkRows * 3] = "";
                this.messages[this.networkRows * 3 + 1] = "ur best score : " + bestScore;
                this.messages[this.networkRows * 3 + 2] = "Highest network ranking:" + networkRank;
            }
        } else {
            // With no rows, a single notice row is shown and networkRows is 0.
            this.networkRows = 0;
            this.messages[0] = " ";
            this.messages[1] = "There is no player";
            this.messages[2] = "Finished uploading.";
        }

        // Fallback texts replace parts missing from the reply.
        if (winnerText.length() == 0) {
            this.winnersText = "No winners".toCharArray();
        } else {
            try {
                this.winnersText = winnerText.toCharArray();
            } catch (Exception ignore) {
            }
        }

        if (prize.length() == 0) {
            this.prizeText = "No prize".toCharArray();
        } else {
            try {
                this.prizeText = prize.toCharArray();
            } catch (Exception ignore) {
            }
        }

        String accountText = accountPart.trim();
        String flagText = flagPart.trim();

        // An empty part becomes 0, which disables the claim; a part that is not a number throws
        // NumberFormatException out of this method.
        if (accountText.length() == 0) {
            this.accountId = 0;
        } else {
            this.accountId = Integer.parseInt(accountText);
        }

        if (flagText.length() == 0) {
            this.prizeFlag = 0;
        } else {
            this.prizeFlag = Integer.parseInt(flagText);
        }
    }

    /**
     * Wraps text into lines no wider than textWidth minus one 'a', records their start and end
     * offsets, and groups the lines into pages of height maxTextHeight. Two-character escapes are
     * honoured: backslash then 'n' breaks the line, backslash then 'p' breaks the page, and CR LF
     * breaks the line. Empty lines are stored with start and end 0. Capacity is 100 lines and 30
     * pages.
     */
    private void layoutText(Font font, char[] text) {
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] pages = new int[30];
        int index = 0;
        int lineCount = 0;
        int pageCount = 0;
        int length = text.length;
        int pageHeight = 0;
        int forceBreak = 0;

        while (index < length) {
            // A break at the start of a line adds an empty line; the index > 0 test ignores a
            // backslash that is the very first character.
            if (text[index] == '\\' && index > 0) {
                if (text[++index] == 'n') {
                    starts[lineCount] = 0;
                    ends[lineCount++] = 0;
                    ++index;
                }
            }

            if (text[index] == '\r') {
                if (text[++index] == '\n') {
                    starts[lineCount] = 0;
                    ends[lineCount++] = 0;
                    ++index;
                    pageHeight += lineHeight;
                }
            }

            starts[lineCount++] = index;
            // A new page starts on the first line (pageHeight 0) and whenever the height used
            // reaches maxTextHeight; pages stores the one-based number of its first line.
            if (pageHeight >= this.maxTextHeight || pageHeight == 0) {
                pages[pageCount++] = lineCount;
                pageHeight = 0;
            }

            int charWidth = font.charWidth(text[index++]);

            while (true) {
                // The line grows until its width reaches textWidth minus the width of 'a', or
                // until the text ends.
                if (charWidth >= this.textWidth - HighScoreCanvas.font.charWidth('a') || index >= length) {
                    break;
                }

                char ch;
                if ((ch = text[index++]) == '\\') {
                    if ((ch = text[index++]) == 'n') {
                        forceBreak = 1;
                        break;
                    }

                    if (ch == 'p') {
                        forceBreak = 1;
                        pageHeight = this.maxTextHeight;
                        break;
                    }
                }

                if (ch == '\r') {
                    if ((ch = text[index++]) == '\n') {
                        forceBreak = 1;
                        break;
                    }
                }

                // Adds the width of the character now under index, clamped to the last one, which
                // is the next character to be taken.
                charWidth += font.charWidth(text[index < length ? index : length - 1]);
            }

            // After a forced break, index is past the two break characters, so index - 2 ends the
            // line before them.
            ends[lineCount - 1] = forceBreak != 0 ? index - 2 : index;
            forceBreak = 0;
            pageHeight += lineHeight;
        }

        // The results are copied into arrays of exact size for drawText.
        this.pageCount = pageCount;
        this.lineCount = lineCount;
        this.lineStarts = new int[lineCount];
        System.arraycopy(starts, 0, this.lineStarts, 0, lineCount);
        this.lineEnds = new int[lineCount];
        System.arraycopy(ends, 0, this.lineEnds, 0, lineCount);
        this.pageStarts = new int[pageCount];
        System.arraycopy(pages, 0, this.pageStarts, 0, pageCount);
    }

    private void drawText(Graphics g, int pageIndex, int x, int y, char[] text) {
        int drawWidth = 0;
        int top = y;
        int start = this.pageStarts[pageIndex - 1];
        int last = pageIndex < this.pageCount ? this.pageStarts[pageIndex] - 1 : this.lineCount;

        while (true) {
            if (start > last) {
                break;
            }

            int lineStart = this.lineStarts[start - 1];
            int lineEnd = this.lineEnds[start - 1];
            start++;

            // Empty lines draw nothing but still advance top by lineHeight.
            if ((drawWidth = lineEnd - lineStart) != 0) {
                g.drawChars(text, lineStart, drawWidth, x, top, 20);
            }

            top += lineHeight;
        }
    }

    /**
     * Drops the previous layout and returns to page 1 before a new text is wrapped.
     */
    private void clearLayout() {
        this.lineStarts = null;
        this.lineEnds = null;
        this.pageStarts = null;
        this.scrollPos = 1;
    }

    /**
     * Reads the "lxx" store: on first run it writes [1, 1], and otherwise a first byte of 0 sets
     * networkViewed. It only ever sets the flag and never clears it.
     */
    private static void loadFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("lxx", true);

            if (store.getNumRecords() <= 0) {
                byte[] initial = new byte[2];
                initial[0] = 1;
                initial[1] = 1;
                store.addRecord(initial, 0, initial.length);
            } else {
                if (store.getRecord(1)[0] == 0) {
                    networkViewed = true;
                }
            }

            store.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes record 1 of "lxx" with a first byte of 0 when networkViewed holds and 1 otherwise,
     * and a second byte of 0; record 1 comes from loadFlags, and any error is ignored.
     */
    private static void saveFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("lxx", true);
            byte[] flags = new byte[2];

            if (networkViewed) {
                flags[0] = 0;
            } else {
                flags[0] = 1;
            }

            flags[1] = 0;
            store.setRecord(1, flags, 0, flags.length);
            store.closeRecordStore();
        } catch (Exception ignore) {
        }
    }
}
