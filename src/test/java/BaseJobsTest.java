/*
 * Drives the base screen with key presses and checks its state fields: the menu and options,
 * saving and loading, endless map choice, the medal cursor, research purchases, resume, and a full
 * save, clear and load round trip. Every test except the round trip starts from base(). Screens
 * that load through the loading screen are waited for with a time limit.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs of the base screen: its menu and options, endless map select, medals, research, resume. */
public class BaseJobsTest extends GameDriver {

    /**
     * Enters the base screen with no arguments and returns it for the field checks.
     */
    static HudManager base() throws InterruptedException {
        HudManager base = HudManager.getInstance();
        enter(base, null);
        return base;
    }

    @Test
    public void baseMenuEntriesOptionsAndAchievementMessagesWork() throws Exception {
        HudManager base = base();
        // The menu starts at index 3. DOWN wraps it to 0 and UP brings it back, so there are four
        // entries, wrapping at both ends.
        assertEquals(3, intField(base, "menuIndex"));
        press(DOWN);
        assertEquals(0, intField(base, "menuIndex"));
        press(UP);
        assertEquals(3, intField(base, "menuIndex"));
        // Twenty kills should give medal 3 its first level and open the achievement message as
        // state 5; FIRE then returns the screen to state 0.
        Medal.enemiesKilled = 20;
        waitFor(() -> base.state == 5, 5000);
        assertEquals(1, ((Medal) game.medals.elementAt(3)).level);
        press(FIRE);
        waitFor(() -> base.state == 0, 5000);
        MenuScreen options = OptionsMenu.getInstance();
        press(SOFT_RIGHT);
        assertEquals(3, base.state);
        // The coins are set before the save entry is chosen, and zeroing them before loadProgress
        // proves the value came back from the record store.
        game.coins = 9;
        press(FIRE);
        assertEquals(game.config.getString("sys.save"), options.text);
        game.coins = 0;
        game.loadProgress();
        assertEquals(9, game.coins);
        // Each SOFT_RIGHT, DOWN, FIRE goes back and then picks the next entry, which steps the
        // options menu to states 2 and 3 and then to the quit question.
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(2, options.state);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(3, options.state);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(game.config.getString("sys.quitToMenu"), options.text);
        // SOFT_LEFT confirms quitting, after which Scene becomes the current screen.
        press(SOFT_LEFT);
        assertEquals(0, base.state);
        waitFor(() -> game.currentScreen == Scene.getInstance(), 20000);
    }

    @Test
    public void endlessMapSelectRefusesLockedMapsAndModesAndStartsABattle() throws Exception {
        HudManager base = base();
        // Three UP presses from 3 reach entry 0, which opens map selection as state 1.
        press(UP, UP, UP, FIRE);
        assertEquals(1, base.state);
        // With fresh progress map 1 is locked, so FIRE keeps the screen in state 1.
        press(RIGHT, FIRE);
        assertEquals("map 1 is locked", 1, base.state);
        // The second mode row depends on availableDifficulty[1], which Game sets only when the
        // saved episode's map key reads -1.
        press(LEFT, DOWN, FIRE);
        assertEquals("insane needs the finished campaign", 1, base.state);
        press(UP, FIRE);
        BattleScreen battle = BattleScreen.getInstance();
        waitFor(() -> game.currentScreen == battle, 20000);
        assertFalse(battle.campaign);
        assertEquals(0, battle.mapId);
        assertEquals(0, intField(battle, "subMode"));
    }

    @Test
    public void medalScreenMovesItsCursorOverFifteenSlots() throws Exception {
        base();
        // Two UP presses from 3 reach entry 1, the medal screen.
        press(UP, UP, FIRE);
        GameMenuScreen medals = GameMenuScreen.getInstance();
        waitFor(() -> game.currentScreen == medals, 20000);
        // LEFT wraps from slot 0 to slot 4, and UP from 4 wraps to 14, so the fifteen slots are
        // three rows of five. The cursor then targets column 4 (33 px pitch) and row 2 (34 px
        // pitch).
        press(LEFT);
        assertEquals(4, intField(medals, "selectedIndex"));
        press(UP);
        assertEquals(14, intField(medals, "selectedIndex"));
        assertEquals(5 + 4 * 33 + 22, Cursor.getInstance().targetX);
        assertEquals(20 + 2 * 34 + 26, Cursor.getInstance().targetY);
        press(SOFT_RIGHT);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
    }

    @Test
    public void researchLevelsASkillUpOnlyWithEnoughPoints() throws Exception {
        base();
        // One UP press reaches entry 2, research.
        press(UP, FIRE);
        ResearchScreen research = ResearchScreen.getInstance();
        waitFor(() -> game.currentScreen == research, 20000);
        Skill cash = game.skills[0];
        // With no points, FIRE leaves the level at 0.
        press(FIRE);
        assertEquals(0, cash.level);
        game.coins = 100;
        // The cost is read before buying, because levelling up may change it.
        int cost = cash.cost;
        press(FIRE);
        assertEquals(1, cash.level);
        assertEquals(100 - cost, game.coins);
        // Five RIGHT presses reach skill 5, the research discount. Buying it lowers skill 1's cost
        // below its first configured cost.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(1, game.skills[5].level);
        assertTrue("research discount", game.skills[1].cost < game.config.getIntArray("skill1.cost")[0]);
    }

    @Test
    public void resumeOpensTheSavedCampaignStage() throws Exception {
        // Entry 3, where the menu starts, resumes the saved stage, so this should open episode 0,
        // stage 2 through its story.
        game.savedDifficulty = 2;
        base();
        press(FIRE);
        storyThenStage(0, 2);
    }

    @Test
    public void progressSurvivesTheStartSequenceThroughTheRecordStore() {
        // Each value differs from its cleared default, so the asserts show that it survived save,
        // clear and load.
        game.savedLevel = 1;
        game.savedDifficulty = 1;
        game.savedMoney = 77;
        game.coins = 12;
        game.skills[4].level = 2;
        ((Medal) game.medals.elementAt(6)).level = 1;
        Medal.deaths = 3;
        Medal.counters[1][0] = 5;
        game.saveProgress();
        // what Scene does on the first start of the program
        game.clearStage();
        game.loadProgress();
        // resetStage recomputes unlocks from the loaded stage. Level 1 and difficulty 1 give 1*5+1
        // = 6, and with this config that opens defender 4 but not 5, and marks map 1 as open.
        game.resetStage();
        assertEquals(1, game.savedLevel);
        assertEquals(1, game.savedDifficulty);
        assertEquals(77, game.savedMoney);
        assertEquals(12, game.coins);
        assertEquals(2, game.skills[4].level);
        assertEquals(1, ((Medal) game.medals.elementAt(6)).level);
        assertEquals(3, Medal.deaths);
        assertEquals(5, Medal.counters[1][0]);
        assertTrue(game.unlocked[1]);
        assertTrue(game.unlockFlags.isBitSet(4));
        assertFalse(game.unlockFlags.isBitSet(5));
    }
}
