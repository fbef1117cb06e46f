/*
 * MIDlet entry point: startApp creates a GameScreen as the static game, shows StarMenu.display and
 * runs the game on its own thread; destroyApp clears the display and drops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static FortuneTask game;

    public GameMidlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The null check stops a restart after pauseApp from creating a second game and thread.
        if (game == null) {
            game = new GameScreen();
            Display.getDisplay(this).setCurrent(StarMenu.display);
            new Thread(game).start();
        }
    }
}
