import org.junit.Test;

import static org.junit.Assert.*;

/** Exit ends the MIDlet; it runs in a JVM of its own, since nothing starts the game again. */
public class ExitJobTest extends GameDriver {

    @Test
    public void exitFromTheMainMenuEndsTheGameLoopAndTheMidlet() throws Exception {
        mainMenu();
        // UP from the first item wraps to the last, index 4, which is exit.
        press(UP);
        assertEquals(4, intField(Scene.getInstance(), "selectedItem"));
        // The key goes in directly, because press would wait for the key queue to empty.
        game.keyPressed(FIRE);
        waitFor(() -> game.currentScreen == null, 5000);
        assertTrue(gameMIDlet.exiting);
    }
}
