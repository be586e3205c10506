/*
 * Shows a form with a numeric score field and the commands Result and Highscore, and routes both
 * to a single HighScoreCanvas built on the first startApp. Result hands the typed score with game
 * id 1 to showResult; Highscore calls startGame, which opens the local table. The canvas receives
 * the Display and this form so it can take over the screen and later return to the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Plays the game's part: its screen takes a score, and it creates the one HighScoreCanvas and calls it.
public final class HighScoreMIDlet extends MIDlet implements CommandListener {
    private int gameId = 1;
    /**
     * Nine digits at most, so the parsed score stays below 1,000,000,000 and fits an int.
     */
    private TextField scoreField = new TextField("Score", "0", 9, TextField.NUMERIC);
    private Command resultCommand = new Command("Result", Command.SCREEN, 1);
    private Command highScoreCommand = new Command("Highscore", Command.SCREEN, 2);
    Form form = new Form("Game");
    HighScoreCanvas canvas;

    public HighScoreMIDlet() {
        this.form.append(this.scoreField);
        this.form.addCommand(this.resultCommand);
        this.form.addCommand(this.highScoreCommand);
        this.form.setCommandListener(this);
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new HighScoreCanvas(Display.getDisplay(this), this.form);
            Display.getDisplay(this).setCurrent(this.form);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == this.resultCommand) {
            this.canvas.showResult(this.gameId, Integer.parseInt(this.scoreField.getString()));
        } else {
            this.canvas.startGame(this.gameId);
        }
    }
}
