import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: makes the game, shows its canvas and runs its frame loop. */
public final class GameMIDlet extends MIDlet {
    private GameCanvas game;

    protected void startApp() {
        if (game == null) {
            game = new GameCanvas(this);
            GameScreens.game = game;
            Display.getDisplay(this).setCurrent(game.canvas);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.running = false;
        GameScreens.stopPlayback();
    }
}
