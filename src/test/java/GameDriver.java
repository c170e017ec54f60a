import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host (in this class loader) and
 * drives it the way a player does: keys go through Game's own key handling.
 */
public class GameDriver {

    /**
     * Key codes as handed to Game.keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Game game;
    static Vector screensSeen = new Vector();
    static long millisToMenu;
    static int sceneStateOnArrival;

    @BeforeClass
    public static synchronized void startGame() throws Exception {
        // The game is shared by every test class in this JVM and is started only once.
        if (game == null) {
            long start = System.currentTimeMillis();
            // The system class loader makes the MIDlet's statics the ones the tests read; the
            // device is 176 by 208.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "176", "208",
                    "gameMIDlet"});
            waitFor(() -> gameMIDlet.display != null && gameMIDlet.display.getCurrent() instanceof Game, 20000);
            game = (Game) gameMIDlet.display.getCurrent();
            // Polling every 5 ms records each startup screen once, in order, and fails after 30 s.
            while (game.currentScreen != Scene.getInstance()) {
                if (!screensSeen.contains(game.currentScreen)) {
                    screensSeen.addElement(game.currentScreen);
                }
                assertTrue("no main menu", System.currentTimeMillis() - start < 30000);
                Thread.sleep(5);
            }
            // Scene is added last, so the list ends with the menu.
            screensSeen.addElement(game.currentScreen);
            millisToMenu = System.currentTimeMillis() - start;
            // The state is read on arrival, before any test presses a key.
            sceneStateOnArrival = intField(Scene.getInstance(), "state");
        }
    }

    @Before
    public void freshProgress() {
        // Each test starts from cleared and reset progress.
        game.clearStage();
        game.resetStage();
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The check comes before each sleep, so a condition already true never fails.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** One key press and release each, handed on by the game loop before the next. */
    static void press(int... keyCodes) throws InterruptedException {
        Vector queue = (Vector) field(game, "keyEvents");
        for (int i = 0; i < keyCodes.length; i++) {
            game.keyPressed(keyCodes[i]);
            game.keyReleased(keyCodes[i]);
            // Waiting until the game loop has taken the event keeps keys from merging, and 100 ms
            // more passes before the next key.
            waitFor(() -> queue.isEmpty(), 5000);
            Thread.sleep(100);
        }
    }

    /** Switches through the loading screen as the menus do and waits until next is current. */
    static void enter(Screen next, Vector args) throws InterruptedException {
        game.setScene(next, args);
        waitFor(() -> game.currentScreen == next, 20000);
    }

    static Vector args(Object... values) {
        Vector v = new Vector();
        for (int i = 0; i < values.length; i++) {
            v.addElement(values[i]);
        }
        return v;
    }

    /** The main menu list (Scene state 1) with its first item selected. */
    static void mainMenu() throws InterruptedException {
        enter(Scene.getInstance(), null);
        press(FIRE);
        assertTrue(intField(Scene.getInstance(), "state") == 1);
    }

    /** A campaign stage (its story text is closed with fire) or an endless battle, until map mode. */
    static BattleScreen battle(boolean campaign, int a, int b) throws InterruptedException {
        // The arguments are the campaign flag, then a and b, which are the episode and stage for a
        // campaign.
        game.setScene(BattleScreen.getInstance(), args(Boolean.valueOf(campaign), new Integer(a), new Integer(b)));
        BattleScreen battle = campaign ? storyThenStage(a, b) : BattleScreen.getInstance();
        waitFor(() -> game.currentScreen == battle && battle.state == 1, 20000);
        return battle;
    }

    /** Closes a campaign stage's story text with fire and waits for that stage's battle. */
    static BattleScreen storyThenStage(int episode, int stage) throws InterruptedException {
        waitFor(() -> LoadingScreen.getInstance().phase == 2, 20000);
        // The story text key is built as "e<episode>.l<stage>.txt", for example e0.l2.txt.
        assertEquals(game.config.getString("e" + episode + ".l" + stage + ".txt"), field(LoadingScreen.getInstance(), "textBody"));
        press(FIRE);
        BattleScreen battle = BattleScreen.getInstance();
        waitFor(() -> game.currentScreen == battle, 20000);
        assertTrue(battle.campaign);
        assertEquals(episode, battle.episode);
        assertEquals(stage, battle.stage);
        return battle;
    }

    static Object field(Object owner, String name) {
        // Superclasses are walked because getDeclaredField sees only one class's own fields.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The name is declared nowhere in the hierarchy.
        throw new IllegalArgumentException(name);
    }

    static int intField(Object owner, String name) {
        // Reflection boxes an int field as Integer; any other type fails the cast.
        return ((Integer) field(owner, name)).intValue();
    }
}
