/*
 * Plays battles through key presses. In these tests the battle states are 1 for the map cursor, 2
 * for the build menu, 3 for the tower menu, 4 and 5 for talks, 7 for a win, 9 for a loss and 10
 * for the menu. Moving gameTime forward skips the wait for waves, and polling with time limits
 * covers the loading screen and the game loop running in its own thread.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs of the battle: building, waves and combat, talks, winning and losing, the battle menu. */
public class BattleJobsTest extends GameDriver {

    /**
     * Returns null when the message box is empty, otherwise the text of its newest entry.
     */
    static String lastMessage(BattleScreen battle) {
        Vector texts = (Vector) field(battle.messageBox, "texts");
        return texts.isEmpty() ? null : (String) field(texts.lastElement(), "text");
    }

    /**
     * Presses FIRE at the cursor, expects the build menu, moves DOWN once per type, and requires
     * exactly one new turret, which it returns.
     */
    static DefenderSilo build(BattleScreen battle, int type) throws InterruptedException {
        press(FIRE);
        assertEquals(2, battle.state);
        for (int i = 0; i < type; i++) {
            press(DOWN);
        }
        int towers = battle.turrets.size();
        press(FIRE);
        assertEquals(towers + 1, battle.turrets.size());
        return (DefenderSilo) battle.turrets.lastElement();
    }

    @Test
    public void buildingIsRefusedWhereLockedPoorOrUnbuildableThenTowersBuildAndUpgrade() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        // The camera position is saved so the RIGHT presses at the end can be shown to scroll the
        // map.
        int camera = battle.map.cameraX;
        // The starting cursor stands on the road, so building there is refused.
        press(FIRE);
        assertEquals("road", game.config.getString("log.noBuild"), lastMessage(battle));
        assertEquals(1, battle.state);
        press(UP, FIRE);
        assertEquals(2, battle.state);
        // The fourth defender type is still locked with this progress.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(game.config.getString("log.locked"), lastMessage(battle));
        // Ten money is too little for type 0, so nothing is built.
        battle.money = 10;
        press(UP, UP, UP, FIRE);
        assertEquals(game.config.getString("log.noMoney"), lastMessage(battle));
        assertEquals(0, battle.turrets.size());
        battle.money = 200;
        press(FIRE);
        assertEquals(1, battle.state);
        // A successful build closes the menu and takes exactly finalPrice from the money.
        assertEquals(200 - game.buildingTypes[0].finalPrice, battle.money);
        DefenderSilo tower = (DefenderSilo) battle.turrets.elementAt(0);
        // FIRE on a tower that is still being built only reports it; the tower reaches state 1
        // once it is ready.
        press(FIRE);
        assertEquals(game.config.getString("log.building"), lastMessage(battle));
        waitFor(() -> tower.state == 1, 5000);
        press(FIRE);
        assertEquals(3, battle.state);
        int money = battle.money;
        // The third menu entry buys the radius upgrade at priceRadiusTable[0] and leaves power
        // alone. The tower goes to state 6 while upgrading.
        press(DOWN, DOWN, FIRE);
        assertEquals(1, tower.radiusLevel);
        assertEquals(0, tower.powerLevel);
        assertEquals(money - tower.stats.priceRadiusTable[0], battle.money);
        assertEquals(6, tower.state);
        press(FIRE);
        assertEquals(game.config.getString("log.updating"), lastMessage(battle));
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        waitFor(() -> battle.map.cameraX > camera, 3000);
    }

    @Test
    public void wavesSpawnCreepsThatTowersShootDownForMoneyAndPointsAndCreepsHurtTheBase() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        // 1000 money covers both towers.
        battle.money = 1000;
        press(UP);
        build(battle, 0);
        press(LEFT, LEFT, LEFT);
        DefenderSilo rockets = build(battle, 2);
        int coins = game.coins;
        // Moving time ahead by 5 s brings the first wave without waiting.
        battle.gameTime += 5000;
        waitFor(() -> battle.creeps.size() > 0, 5000);
        waitFor(() -> battle.killCount > 0, 30000);
        // Money above what remains after the two purchases shows that kills pay out, and coins
        // grow by one per kill.
        assertTrue(battle.money > 1000 - game.buildingTypes[0].finalPrice - game.buildingTypes[2].finalPrice);
        assertTrue(game.coins > coins);
        waitFor(() -> battle.base.health < battle.base.stats.life, 30000);
        // Waits for a projectile from the rocket tower that holds a target.
        waitFor(() -> {
            for (int i = 0; i < battle.projectiles.size(); i++) {
                Entity rocket = (Entity) battle.projectiles.elementAt(i);
                if (rocket.leader == rockets && rocket.target != null) {
                    return true;
                }
            }
            return false;
        }, 30000);
    }

    @Test
    public void aWaveTalkOpensAndItsPagesAdvanceWithKeys() throws Exception {
        BattleScreen battle = battle(true, 0, 0);
        battle.gameTime += 6000;
        waitFor(() -> battle.state == 4, 5000);
        Thread.sleep(1000);
        press(FIRE);
        assertEquals(5, battle.state);
        Dialog talk = Dialog.getInstance();
        assertEquals(3, talk.talkId);
        assertEquals(0, talk.pageIndex);
        // A page may need several presses, so FIRE is repeated until the page index changes.
        while (talk.pageIndex == 0) {
            press(FIRE);
        }
        assertEquals(1, talk.pageIndex);
        while (!talk.isFinished()) {
            press(FIRE);
        }
        waitFor(() -> battle.state == 1, 5000);
    }

    @Test
    public void aWonStageSavesTheNextStageAndReturnsToTheBaseWithItsTalk() throws Exception {
        BattleScreen battle = battle(true, 0, 1);
        // Jumping 200 s ahead spawns all the waves. Each poll then kills every creep until the win
        // state 7 appears.
        battle.gameTime += 200000;
        waitFor(() -> ((Vector) field(battle, "spawnQueue")).isEmpty(), 20000);
        waitFor(() -> {
            for (int i = 0; i < battle.creeps.size(); i++) {
                Creep creep = (Creep) battle.creeps.elementAt(i);
                creep.takeDamage(creep.health, false, null);
            }
            return battle.state == 7;
        }, 20000);
        // FIRE after the win saves: Game.saveProgress moves to stage 2 of episode 0 because the
        // config has money for that stage.
        press(FIRE);
        assertEquals(0, game.savedLevel);
        assertEquals(2, game.savedDifficulty);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
        assertEquals(2, HudManager.getInstance().state);
        assertEquals(2, Dialog.getInstance().talkId);
    }

    @Test
    public void aFallenBaseEndsInTheLoseAnimationAndRecordsTheEndlessBest() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        // The endless best is zeroed so the final check shows that a new value was recorded.
        Medal.counters[0][0] = 0;
        battle.gameTime += 30000;
        // Waits until the front queued wave has an index above 0 before the base falls; the later
        // check expects a positive best.
        waitFor(() -> ((Vector) field(battle, "spawnQueue")).size() > 0
                && intField(((Vector) field(battle, "spawnQueue")).firstElement(), "index") > 0, 20000);
        // Damage equal to the base's health brings it down, which leads to the lose animation,
        // state 9.
        battle.base.takeDamage(battle.base.health, false, null);
        waitFor(() -> battle.state == 9, 10000);
        press(FIRE);
        assertTrue(Medal.counters[0][0] > 0);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
    }

    @Test
    public void theTutorialsFallenBaseTalksThenSavesAndOpensTheBaseWithTheNextTalk() throws Exception {
        BattleScreen battle = battle(true, 0, 0);
        // In the tutorial a fallen base opens talk 7 rather than the lose animation. Pressing
        // through it saves stage 1 and opens the base with talk 8.
        battle.base.takeDamage(battle.base.health, false, null);
        waitFor(() -> battle.state == 4, 5000);
        Thread.sleep(1000);
        press(FIRE);
        assertEquals(7, Dialog.getInstance().talkId);
        while (game.currentScreen == battle) {
            press(FIRE);
        }
        assertEquals(1, game.savedDifficulty);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
        assertEquals(2, HudManager.getInstance().state);
        assertEquals(8, Dialog.getInstance().talkId);
    }

    @Test
    public void theBattleMenuRestartsHelpsTogglesSoundAndLeaves() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        MenuScreen menu = BattleMenu.getInstance();
        press(SOFT_RIGHT);
        assertEquals(10, battle.state);
        assertTrue(menu.visible);
        // The second entry restarts the episode, which is refused in endless mode.
        press(DOWN, FIRE);
        assertEquals(game.config.getString("log.noReEpisode"), lastMessage(battle));
        press(DOWN, FIRE);
        assertEquals(2, menu.state);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(3, menu.state);
        boolean music = game.musicOn;
        // In the sound state, RIGHT flips the music setting.
        press(RIGHT);
        assertEquals(!music, game.musicOn);
        press(SOFT_RIGHT, UP, UP, UP, FIRE);
        assertEquals(game.config.getString("sys.reLevel"), menu.text);
        // Money is set to 1 so the restart must be seen to restore endless0.standard.money.
        battle.money = 1;
        press(SOFT_LEFT);
        waitFor(() -> game.currentScreen == battle && battle.state == 1, 20000);
        assertEquals(game.config.getInt("endless0.standard.money"), battle.money);
        // The quit entry, confirmed with SOFT_LEFT, leaves the battle for the base.
        press(SOFT_RIGHT, UP, FIRE);
        assertEquals(game.config.getString("sys.quitBattle"), menu.text);
        press(SOFT_LEFT);
        waitFor(() -> game.currentScreen == HudManager.getInstance(), 20000);
    }
}
