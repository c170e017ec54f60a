/*
 * MIDlet entry point that shows the Game canvas on first start, pauses the game when the app is
 * paused while it is shown, and exits only once the exiting flag is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

    public static gameMIDlet instance;
    public static boolean exiting;
    public static Display display;

    public gameMIDlet() {
        instance = this;
        exiting = false;
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
        display = Display.getDisplay(this);
        if (display.getCurrent() == Game.getInstance()) {
            Game.getInstance().pause();
        }
    }

    public void startApp() {
        display = Display.getDisplay(this);
        // Only a first start sets the display, so resuming keeps whatever was current.
        if (display.getCurrent() == null) {
            display.setCurrent(Game.getInstance());
        }
    }

    public static void exit() {
        if (exiting) {
            Game.getInstance().currentScreen = null;
            System.gc();
            instance.notifyDestroyed();
        }
    }

}
