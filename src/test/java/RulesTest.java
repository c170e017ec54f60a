/*
 * Each test puts the running game into a known state by setting public fields or skill levels
 * directly, calls one rule, and compares the result with numbers worked from the game's tables or
 * config. Battle tests start an endless or campaign battle through GameDriver, and most set paused
 * before placing a tower with placeTurret and stepping its methods by hand. Wave, ramp and
 * free-build checks instead wait for the game loop to act on a moved gameTime.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules under the jobs: skills, medals, unit data, upgrades, facing, buffs, waves, talks, sprites. */
public class RulesTest extends GameDriver {

    @Test
    public void skillEffectsGrowPerLevelAndCostsFallWithTheResearchDiscount() {
        // Skill 0 reports effect 10 at level 0 and 30 at level 3, so it is 10 per level with level
        // 0 shown as level 1.
        Skill cash = game.skills[0];
        assertEquals("level 0 shows level 1", 10, cash.eff0Value);
        cash.level = 3;
        cash.refresh();
        assertEquals(30, cash.eff0Value);
        cash.level = 2;
        cash.updateCost();
        // Level 2 costs 2 + 2 * 2 = 6. One level of skill 5 then cuts this to 6 * 95 / 100 = 5 by
        // integer division.
        assertEquals(2 + 2 * 2, cash.cost);
        game.skills[5].level = 1;
        game.skills[5].refresh();
        cash.updateCost();
        assertEquals(6 * 95 / 100, cash.cost);
        // levelUp does nothing with one coin too few. With exactly the cost, it raises the level
        // and spends every coin.
        game.coins = cash.cost - 1;
        cash.levelUp();
        assertEquals(2, cash.level);
        game.coins = cash.cost;
        cash.levelUp();
        assertEquals(3, cash.level);
        assertEquals(0, game.coins);
    }

    @Test
    public void medalsClimbAtTheirThresholdsAndQueueAnAchievement() {
        // Medal 3 reads the static Medal.enemiesKilled: 19 leaves level 0, while 20 raises it to
        // 1, sets effect0 to 50 and adds one message to HudManager's queue.
        Medal killer = (Medal) game.medals.elementAt(3);
        Vector queue = (Vector) field(HudManager.getInstance(), "messages");
        int queued = queue.size();
        Medal.enemiesKilled = 19;
        killer.checkUnlock();
        assertEquals(0, killer.level);
        Medal.enemiesKilled = 20;
        killer.checkUnlock();
        assertEquals(1, killer.level);
        assertEquals(50, killer.effect0);
        assertEquals(queued + 1, queue.size());
        Medal gunsmith = (Medal) game.medals.elementAt(6);
        game.skills[7].level = 1;
        gunsmith.checkUnlock();
        assertEquals("skills 6 to 8 count", 1, gunsmith.level);
        // Medal 14 stays locked while any one of medals 0 to 13, here medal 9, is at level 0, and
        // unlocks once all of them are at level 1.
        Medal legend = (Medal) game.medals.elementAt(14);
        for (int i = 0; i < 14; i++) {
            ((Medal) game.medals.elementAt(i)).level = 1;
        }
        ((Medal) game.medals.elementAt(9)).level = 0;
        legend.checkUnlock();
        assertEquals(0, legend.level);
        ((Medal) game.medals.elementAt(9)).level = 1;
        legend.checkUnlock();
        assertEquals(1, legend.level);
    }

    @Test
    public void unitLifePriceAndUpgradeTimeFollowTheOwnedSkills() {
        // These are the starting values with no relevant skills owned: gun life 110, base life
        // 300, pulse price 80, gun upgrade time 2000.
        UnitConfig gun = game.buildingTypes[0];
        UnitConfig pulse = game.buildingTypes[1];
        UnitConfig base = game.baseConfigs[0];
        assertEquals("defenders always get skill 3", 110, gun.life);
        assertEquals("a remnant only once skill 3 is owned", 300, base.life);
        assertEquals(80, pulse.finalPrice);
        assertEquals(2000, gun.finalUpdateTime);
        // With skill 3 at level 2 and skills 9 and 7 at level 1, resetStage recomputes the values.
        // Gun life becomes 120, base life 360, pulse price 80 * 95 / 100 = 76, gun price 50,
        // upgrade time 2000 * 90 / 100 = 1800, and attacker 0's life 40.
        game.skills[3].level = 2;
        game.skills[3].refresh();
        game.skills[9].level = 1;
        game.skills[7].level = 1;
        game.resetStage();
        assertEquals(120, gun.life);
        assertEquals(360, base.life);
        assertEquals(80 * 95 / 100, pulse.finalPrice);
        assertEquals(50, gun.finalPrice);
        assertEquals(2000 * 90 / 100, gun.finalUpdateTime);
        assertEquals(40, game.attackerTypes[0].life);
    }

    @Test
    public void upgradesChargeTheirOwnPriceListAndStopAtLevelTwoOrWithoutMoney() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        battle.paused = true;
        DefenderSilo tower = battle.placeTurret(game.buildingTypes[0], 3, 3, true);
        UnitConfig cfg = tower.stats;
        // With no money, upgrade(0) is refused. With 1000, one upgrade each of power (0), radius
        // (2) and speed (1) charges the first entry of each one's own price table. Speed level 1
        // sets fireRate to shootData[1].
        battle.money = 0;
        tower.upgrade(0);
        assertEquals(0, tower.powerLevel);
        battle.money = 1000;
        tower.upgrade(0);
        tower.upgrade(2);
        tower.upgrade(1);
        assertEquals(1, tower.powerLevel);
        assertEquals(1, tower.radiusLevel);
        assertEquals(1, tower.speedLevel);
        assertEquals(cfg.shootData[1], tower.fireRate);
        assertEquals(1000 - cfg.pricePowerTable[0] - cfg.priceRadiusTable[0] - cfg.priceShootSpeedTable[0], battle.money);
        // Of the two radius upgrades, only one takes effect, so radius stops at level 2.
        tower.upgrade(2);
        tower.upgrade(2);
        assertEquals(2, tower.radiusLevel);
        int money = battle.money;
        tower.upgradeLocked = true;
        tower.upgrade(0);
        assertEquals(1, tower.powerLevel);
        assertEquals(money, battle.money);
        // isInRange compares distanceToTarget with radiusMaxTable at the current radiusLevel, so
        // the level 2 maximum counts as in range only at level 2, not at level 0.
        tower.distanceToTarget = cfg.radiusMaxTable[2];
        assertTrue(tower.isInRange());
        tower.radiusLevel = 0;
        assertFalse(tower.isInRange());
    }

    @Test
    public void towersFaceTheirTargetInFourDirections() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        battle.paused = true;
        DefenderSilo tower = battle.placeTurret(game.buildingTypes[0], 3, 3, true);
        Creep creep = new Creep(0, 0, game.attackerTypes[0], 0, 0, 0);
        tower.target = creep;
        // Screen y grows downward, so (0, -30) is above the tower and gives frame 0. Right, down
        // and left give 1, 2 and 3. The two diagonals show that the larger offset decides: (30,
        // -10) faces right and (-10, 30) faces down.
        int[][] offsets = {{0, -30}, {30, 0}, {0, 30}, {-30, 0}, {30, -10}, {-10, 30}};
        int[] facing = {0, 1, 2, 3, 1, 2};
        for (int i = 0; i < offsets.length; i++) {
            creep.controller.offsetX = tower.controller.offsetX + offsets[i][0];
            creep.controller.offsetY = tower.controller.offsetY + offsets[i][1];
            tower.updateTarget();
            tower.updateDirection();
            assertEquals(facing[i], tower.frame);
        }
    }

    @Test
    public void towersKeepATargetInRangeAndTakeTheFirstCreepInRangeWhenItLeaves() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        battle.paused = true;
        DefenderSilo tower = battle.placeTurret(game.buildingTypes[0], 3, 3, true);
        // first sits 20 px to the right of the tower and second 20 px below it. A target still in
        // range is kept; once second moves 500 px away, update takes the first creep in range in
        // creeps order.
        Creep first = new Creep(0, 0, game.attackerTypes[0], 0, tower.controller.offsetX + 20, tower.controller.offsetY);
        Creep second = new Creep(0, 0, game.attackerTypes[0], 0, tower.controller.offsetX, tower.controller.offsetY + 20);
        battle.creeps.addElement(first);
        battle.creeps.addElement(second);
        tower.target = second;
        tower.updateTarget();
        tower.update();
        assertSame(second, tower.target);
        second.controller.offsetY += 500;
        tower.updateTarget();
        tower.update();
        assertSame(first, tower.target);
    }

    @Test
    public void insaneBattlesStartTheirOwnSpawnPoolAndRamp() throws Exception {
        // After gameTime jumps by 100000, the loop ramps and lastRampTime reaches that value.
        // Starting the same battle again restores the spawn pool's starting length and puts
        // lastRampTime back under 100000.
        BattleScreen battle = battle(false, 0, 1);
        int pool = ((int[]) field(battle, "spawnTypes")).length;
        battle.gameTime += 100000;
        waitFor(() -> ((Long) field(battle, "lastRampTime")).longValue() >= 100000, 5000);
        battle(false, 0, 1);
        assertEquals(pool, ((int[]) field(battle, "spawnTypes")).length);
        assertTrue(((Long) field(battle, "lastRampTime")).longValue() < 100000);
    }

    @Test
    public void theCursorHidesOnlyAtHome() throws Exception {
        // A new mutable image starts all white, so a non-white pixel just inside the cursor's
        // corner shows it was drawn away from home.
        Image screen = Image.createImage(Constants.viewX, Constants.viewY);
        Cursor cursor = Cursor.getInstance();
        cursor.resetPosition();
        cursor.y = cursor.targetY = cursor.homeY - 50;
        cursor.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, cursor.x + 1, cursor.y + 1, 1, 1);
        assertNotEquals(0xFFFFFFFF, pixel[0]);
    }

    @Test
    public void buffsChangeWhatTheySaveAndRevertItWhenTheyEnd() throws Exception {
        BattleScreen battle = battle(false, 0, 0);
        battle.paused = true;
        // Building type 5's hits cut the creep's speed to speed * 50 / 100, kept as a single Buff
        // in effects[0].
        DefenderSilo tower = battle.placeTurret(game.buildingTypes[5], 3, 3, true);
        Creep creep = new Creep(0, 0, game.attackerTypes[0], 0, 0, 0);
        int speed = creep.controller.speed;
        creep.takeDamage(1, false, tower);
        creep.takeDamage(1, false, tower);
        assertEquals("one slow per type, however many hits", speed * 50 / 100, creep.controller.speed);
        Buff slow = creep.effects[0];
        int state = creep.state;
        // A type 3 buff sets the creep's state to 7, and a type 0 buff of 50 on the tower raises
        // fireRate to rate * 150 / 100.
        Buff freeze = new Buff(3, 20, tower, creep);
        assertTrue(creep.addEffect(freeze));
        assertEquals(7, creep.state);
        Buff haste = new Buff(0, 50, tower, tower);
        assertTrue(tower.addEffect(haste));
        int rate = tower.stats.shootData[0];
        assertEquals(rate * 150 / 100, tower.fireRate);
        // After 5000 ms of game time, each buff's update finishes it and restores speed, state and
        // fireRate. The creep's lastUpdateTime is also set to the current gameTime.
        battle.gameTime += 5000;
        slow.update();
        freeze.update();
        haste.update();
        assertTrue(slow.finished && freeze.finished && haste.finished);
        assertEquals(speed, creep.controller.speed);
        assertEquals(state, creep.state);
        assertEquals(rate, tower.fireRate);
        assertEquals(battle.gameTime, creep.controller.lastUpdateTime);
        // With interval 500, the update at +600 ms applies the slow again, and the update 5000 ms
        // later ends it.
        Buff repeating = new Buff(1, 50, tower, creep);
        repeating.interval = 500;
        repeating.start();
        battle.gameTime += 600;
        repeating.update();
        battle.gameTime += 5000;
        repeating.update();
        assertEquals("a repeat keeps the original to restore", speed, creep.controller.speed);
    }

    @Test
    public void writtenWavesKeepTheirLanesCountsLevelsAndBuildsAndTheRestAreGenerated() throws Exception {
        // In the campaign's episode 1, stage 0, the first written wave uses only lanes 2 and 3,
        // three enemies of id 2 or 3, and level 1.
        BattleScreen battle = battle(true, 1, 0);
        Vector waves = (Vector) field(battle, "spawnQueue");
        Object first = waves.elementAt(0);
        assertArrayEquals(new boolean[] {false, false, true, true}, (boolean[]) field(first, "enabledLanes"));
        int[] ids = (int[]) field(first, "enemyIds");
        assertEquals(3, ids.length);
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i] == 2 || ids[i] == 3);
        }
        assertEquals(1, intField(first, "enemyLevel"));
        Object second = waves.elementAt(1);
        assertEquals("count 0 is baseAttackerNum", game.config.getInt("e1.l0.baseAttackerNum"),
                ((int[]) field(second, "enemyIds")).length);
        // The second wave's written zeros are filled in: level 1 * 5 + 0 = 5.
        assertEquals("level 0 is episode*5+stage", 5, intField(second, "enemyLevel"));
        // The third wave is generated with all four lanes and level 2. It starts prepareTime + 2 *
        // 9000 - 5000 ms after the first wave.
        Object generated = waves.elementAt(2);
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) field(generated, "enabledLanes"));
        assertEquals(2, intField(generated, "enemyLevel"));
        assertEquals(game.config.getInt("e1.l0.prepareTime") + 2 * 9000,
                ((Long) field(generated, "startTime")).longValue() - ((Long) field(first, "startTime")).longValue() + 5000);
        // Moving gameTime 3000 ms past the first wave's start lets the loop place that wave's
        // build: one tower at column 3, row 3 that costs no money.
        int money = battle.money;
        battle.gameTime = ((Long) field(first, "startTime")).longValue() + 3000;
        waitFor(() -> battle.turrets.size() == 1, 5000);
        DefenderSilo free = (DefenderSilo) battle.turrets.elementAt(0);
        assertEquals(3, free.col);
        assertEquals(3, free.row);
        assertEquals(money, battle.money);
    }

    @Test
    public void talkPagesAdvanceAfterTheirLinesAndTheLastPageFinishesTheTalk() {
        Dialog talk = Dialog.getInstance();
        // Talk 1, 152 px wide, has pages 0 and 1. Page 0 needs its length divided by characters
        // per line, rounded up, in lines. Each DOWN before the last line keeps page 0, and the
        // press after the last line turns to page 1.
        talk.init((byte) 1, Constants.charWidth, Constants.lineHeight, 152, 53, false, true);
        assertEquals(1, talk.maxPage);
        int perLine = 152 / Constants.charWidth;
        int lines = (talk.currentText.length() + perLine - 1) / perLine;
        assertTrue(talk.currentText.startsWith("Разведчик:"));
        BitFlags down = new BitFlags();
        down.setBit(4, 1);
        for (int i = 1; i < lines; i++) {
            talk.handleInput(down, 4, 2);
            assertEquals(0, talk.pageIndex);
        }
        talk.handleInput(down, 4, 2);
        assertEquals(1, talk.pageIndex);
        assertTrue(talk.currentText.startsWith("Командир:"));
        // Further DOWNs reach isFinished without going past page 1, and release(true) clears
        // currentText.
        while (!talk.isFinished()) {
            talk.handleInput(down, 4, 2);
        }
        assertEquals(1, talk.pageIndex);
        talk.release(true);
        assertNull(talk.currentText);
        char[] page = "Командир:\n\nДа.".toCharArray();
        // drawWrappedText must return the full char count, so the empty line between the two
        // newlines does not end the drawing early.
        assertEquals("blank lines are drawn empty", page.length, GraphicsUtil.drawWrappedText(
                Image.createImage(Constants.viewX, Constants.viewY).getGraphics(), page, game.font,
                Constants.lineHeight, 0, 152, 0, 0, 0, 0, 0, Constants.viewX, Constants.viewY, 0xFFFFFF, true, false, 0));
    }

    @Test
    public void spritesStepOncePerTickOnTheirTimersAndSeekOnlyToANewSequence() throws Exception {
        AnimatedSprite win = new AnimatedSprite("/win.sprite", "/win.png");
        assertEquals(4, win.getLength());
        // Two quick ticks leave frame 0. After 600 ms, two more ticks advance it by only one step.
        win.tick();
        win.tick();
        assertEquals("the first tick starts the timer", 0, win.getFrame());
        Thread.sleep(600);
        win.tick();
        win.tick();
        assertEquals("at most one step per tick", 1, win.getFrame());
        // seekTo on the current sequence keeps the frame, while seekTo(1) switches to a two-frame
        // sequence starting at frame 0.
        win.seekTo(0);
        assertEquals(1, win.getFrame());
        win.seekTo(1);
        assertEquals(0, win.getFrame());
        assertEquals(2, win.getFrameCount());
        // With a 1 ms duration and 5 ms gaps, the ticks step from frame 0 to 1 and wrap back to 0.
        win.setDuration(1);
        win.tick();
        Thread.sleep(5);
        win.tick();
        Thread.sleep(5);
        win.tick();
        assertEquals("wraps at the end", 0, win.getFrame());
        // With the flag cleared, a tick after the duration leaves the frame at 0.
        win.setFlag(false);
        Thread.sleep(5);
        win.tick();
        assertEquals(0, win.getFrame());
        // A copy starts on sequence 0 with the same length. After clearCache, the pause sprite
        // loads with length 3.
        AnimatedSprite copy = new AnimatedSprite(win);
        assertEquals(0, copy.getSequence());
        assertEquals(4, copy.getLength());
        win.stop();
        assertFalse(win.isActive());
        AnimatedSprite.clearCache();
        assertEquals(2, new AnimatedSprite("/pause.sprite", "/pause.png").getLength() - 1);
    }
}
