/*
 * Drives the main menu of the already running game through GameDriver's key presses and checks
 * which Scene state, screen or text each choice leads to, reading private fields by reflection.
 * Each test that presses keys begins with mainMenu, after the shared @Before has cleared and reset
 * stage progress. The startup test only reads what startGame recorded once per JVM, so its result
 * does not depend on which test runs first.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs of the main menu: start, new game, continue, sound and help. */
public class MenuJobsTest extends GameDriver {

    /**
     * screensSeen keeps screens in the order they were first current, so indexes 0 to 2 are
     * splash, loading, then the menu. The 4000 ms bound is the two splash pages at 2 s each, and 5
     * is the Scene state recorded on arrival.
     */
    @Test
    public void startShowsTwoSplashPagesThenTheMenuWithItsSoundPrompt() {
        assertSame(SplashScreen.getInstance(), screensSeen.elementAt(0));
        assertSame(LoadingScreen.getInstance(), screensSeen.elementAt(1));
        assertSame(Scene.getInstance(), screensSeen.elementAt(2));
        assertTrue("each splash page shows 2 s", millisToMenu >= 4000);
        assertEquals(5, sceneStateOnArrival);
    }

    @Test
    public void newGameRollsTheIntroThenOpensTheFirstStage() throws Exception {
        mainMenu();
        // FIRE on the first item leads to ResultsScreen, whose roll dialog must open with the
        // config text under roll0.1.
        press(FIRE);
        waitFor(() -> game.currentScreen == ResultsScreen.getInstance(), 10000);
        RollAnimation roll = (RollAnimation) field(ResultsScreen.getInstance(), "dialog");
        assertEquals(game.config.getString("roll0.1"), ((java.util.Vector) field(roll, "texts")).elementAt(0));
        // press waits for the key queue to empty, so this loop stops as soon as the roll hands
        // over, and storyThenStage then checks episode 0, stage 0.
        while (game.currentScreen == ResultsScreen.getInstance()) {
            press(FIRE);
        }
        storyThenStage(0, 0);
    }

    @Test
    public void continueWithoutSaveOffersANewGameAndWithSaveOpensTheBase() throws Exception {
        mainMenu();
        // The second item with no save switches Scene to state 4 and shows the sys.noData text in
        // OptionsMenu.
        press(DOWN, FIRE);
        assertEquals(4, intField(Scene.getInstance(), "state"));
        assertEquals(game.config.getString("sys.noData"), OptionsMenu.getInstance().text);
        // SOFT_RIGHT backs out to the list in state 1. FIRE reopens the prompt and SOFT_LEFT
        // accepts it, which starts a new game's roll on ResultsScreen.
        press(SOFT_RIGHT);
        assertEquals(1, intField(Scene.getInstance(), "state"));
        press(FIRE, SOFT_LEFT);
        waitFor(() -> game.currentScreen == ResultsScreen.getInstance(), 20000);
        // A nonzero savedDifficulty is enough for the same keys to go straight to HudManager.
        game.savedDifficulty = 1;
        mainMenu();
        press(DOWN, FIRE);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
    }

    @Test
    public void soundScreenTogglesMusicAndHelpPagesTurnAndScroll() throws Exception {
        mainMenu();
        boolean music = game.musicOn;
        // The third item opens state 2, where RIGHT and LEFT each flip musicOn.
        press(DOWN, DOWN, FIRE);
        assertEquals(2, intField(Scene.getInstance(), "state"));
        press(RIGHT);
        assertEquals(!music, game.musicOn);
        press(LEFT);
        assertEquals(music, game.musicOn);
        // The fourth item opens help in state 3. RIGHT turns to page 1, where DOWN lowers
        // helpScroll and UP restores it.
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(3, intField(Scene.getInstance(), "state"));
        MenuScreen help = OptionsMenu.getInstance();
        press(RIGHT);
        assertEquals(1, intField(help, "helpPage"));
        int top = intField(help, "helpScroll");
        press(DOWN);
        assertTrue(intField(help, "helpScroll") < top);
        press(UP);
        assertEquals(top, intField(help, "helpScroll"));
        press(DOWN, SOFT_RIGHT, FIRE);
        assertEquals(3, intField(Scene.getInstance(), "state"));
        assertEquals("help opens on its first page, at the top", 0, intField(help, "helpPage"));
        assertEquals(top, intField(help, "helpScroll"));
        press(DOWN);
        assertEquals("the short first page does not scroll", top, intField(help, "helpScroll"));
        // From page 0, the first LEFT wraps to the last page and the second goes back one more, to
        // length - 2.
        press(LEFT, LEFT);
        assertEquals(((String[][]) field(help, "helpPages")).length - 2, intField(help, "helpPage"));
    }

    @Test
    public void musicFlagStartsAndStopsTheCurrentScreensPlayer() throws Exception {
        // Forcing musicOn false means the first RIGHT turns music on and must start Scene's
        // player. The next RIGHT turns it off and drops the player to null.
        mainMenu();
        game.musicOn = false;
        press(DOWN, DOWN, FIRE, RIGHT);
        assertTrue(game.musicOn);
        assertTrue(Scene.getInstance().music.playing);
        press(RIGHT);
        assertNull(Scene.getInstance().music);
    }
}
