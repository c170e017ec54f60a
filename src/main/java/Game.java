import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its game loop. Each frame ticks the current screen, paints it and
 * hands it the queued keys as BitFlags bits: 0 left soft key, 1 right soft key, 2 fire, 3 up,
 * 4 down, 5 left, 6 right. It also holds the data built from the one resource table and keeps the
 * progress in the record store.
 */
public class Game extends Canvas implements Runnable {

    /**
     * Set by the constructor; getInstance builds the single instance on first use.
     */
    private static Game instance;
    public Screen currentScreen;
    public ResourceTable config;
    public Font font;
    /**
     * 0 start money, 1 waves shown, 2 kill bonus, 3 life, 4 regeneration, 5 research discount;
     * for defender level L: 6+3L price, 7+3L update time, 8+3L special.
     */
    public Skill[] skills = new Skill[24];
    public UnitConfig[] buildingTypes;
    public UnitConfig[] attackerTypes;
    public UnitConfig[] baseConfigs;
    public UnitConfig[] unitConfigs;
    public Vector medals = new Vector();
    public Vector battleListeners;
    public boolean musicOn;
    // Research points: one per kill.
    public int coins;
    // The saved episode and stage, where the campaign resumes, and the money carried into it.
    public int savedLevel;
    public int savedDifficulty;
    public int savedMoney;
    // Where a new game starts.
    public int worldIndex;
    public int stageIndex;
    public int mapCount;
    public boolean[] unlocked;
    public boolean[] availableDifficulty = new boolean[2];
    public BitFlags unlockFlags = new BitFlags();
    public CachedImage medalIcon;
    public CachedImage infoBackground;
    public CachedImage lockedMedalIcon;
    public CachedImage emptySlot;
    public CachedImage badgeIcon;
    private CachedImage softKeys;
    private BitFlags keys = new BitFlags();
    private Vector keyEvents = new Vector();

    public static Game getInstance() {
        if (instance == null) {
            new Game();
        }
        return instance;
    }

    /**
     * The instance is stored first, because building skills and unit configs calls getInstance.
     */
    private Game() {
        instance = this;
        setFullScreenMode(true);
        Constants.viewX = getWidth();
        Constants.viewY = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Constants.lineHeight = font.getHeight();
        // The width of the wide glyph U+0428 is used as the width of every character.
        Constants.charWidth = font.charWidth('\u0428');
        config = new ResourceTable("/config.txt");
        for (int i = 0; i < skills.length; i++) {
            skills[i] = new Skill(i, config);
        }
        for (int i = 0; i < skills.length; i++) {
            skills[i].updateCost();
        }
        buildingTypes = loadUnits("defender");
        attackerTypes = loadUnits("attacker");
        baseConfigs = loadUnits("remnant");
        UnitConfig[] ammo = loadUnits("ammo");
        UnitConfig[][] kinds = {buildingTypes, attackerTypes, baseConfigs, ammo};
        // The order is defenders, attackers, remnants, then ammo. With 3, 4, 1 and 2 of them, the
        // ammo entries start at index 8.
        unitConfigs = new UnitConfig[buildingTypes.length + attackerTypes.length + baseConfigs.length + ammo.length];
        int n = 0;
        for (int k = 0; k < kinds.length; k++) {
            System.arraycopy(kinds[k], 0, unitConfigs, n, kinds[k].length);
            n += kinds[k].length;
        }
        for (int i = 0; i < 15; i++) {
            medals.addElement(new Medal(i, config));
        }
        // Counting stops at the first missing index, so a gap hides every later map.
        while (config.getString("map" + mapCount + ".tile") != null) {
            mapCount++;
        }
        unlocked = new boolean[mapCount];
        lockedMedalIcon = CachedImage.load("medalLocked.png", false);
        badgeIcon = CachedImage.load("medalLevel.png", false);
        emptySlot = CachedImage.load("medalEmpty.png", false);
        softKeys = CachedImage.load("softKeys.png", false);
        // The first screen is entered directly: the loading screen would reset its backdrop.
        SplashScreen splash = SplashScreen.getInstance();
        splash.updateAll(null);
        splash.update();
        currentScreen = splash;
        new Thread(this).start();
    }

    /**
     * Reads kind0, kind1, ... until a key has no name; the index is the level.
     */
    private UnitConfig[] loadUnits(String kind) {
        int count = 0;
        // A gap in the numbering ends the list there.
        while (config.getString(kind + count + ".name") != null) {
            count++;
        }
        UnitConfig[] units = new UnitConfig[count];
        for (int i = 0; i < count; i++) {
            units[i] = new UnitConfig(kind + i, i, config);
        }
        return units;
    }

    public void run() {
        while (currentScreen != null) {
            handleKeys();
            if (currentScreen != null) {
                currentScreen.tick();
            }
            repaint();
            serviceRepaints();
            gameMIDlet.exit();
            try {
                // With this sleep added to each frame's own work, the loop runs at most 25 frames
                // per second.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.render(g);
        }
    }

    /**
     * Keys are queued and handed on in the loop thread, so screens never see them mid-tick.
     */
    protected void keyPressed(int keyCode) {
        // Each event is {keyCode, 1 for press or 0 for release}. Vector methods are synchronized,
        // so the event thread can add while the loop thread removes.
        keyEvents.addElement(new int[] {keyCode, 1});
    }

    protected void keyReleased(int keyCode) {
        keyEvents.addElement(new int[] {keyCode, 0});
    }

    private void handleKeys() {
        // When the screen becomes null, the rest of the queue is left unhandled.
        while (keyEvents.size() > 0 && currentScreen != null) {
            int[] event = (int[]) keyEvents.elementAt(0);
            keyEvents.removeElementAt(0);
            int bit = keyBit(event[0]);
            // Codes that map to no bit are dropped without reaching the screen.
            if (bit >= 0) {
                // The flags are cleared first, so a screen sees exactly one key per call and never
                // learns which other keys are held.
                keys.clear();
                keys.setBit(bit, 1);
                if (event[1] == 1) {
                    currentScreen.handleTouch(keys);
                } else {
                    currentScreen.handleRelease(keys);
                }
            }
        }
    }

    /**
     * Soft keys are tested on the raw code first (-21 and -22 on Motorola phones).
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6: case -21: return 0;
            case -7: case -22: return 1;
            case KEY_NUM5: return 2;
            case KEY_NUM2: return 3;
            case KEY_NUM8: return 4;
            case KEY_NUM4: return 5;
            case KEY_NUM6: return 6;
        }
        // getGameAction throws for a code that is not a key. The action then stays 0, which
        // matches no case and gives -1.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case FIRE: return 2;
            case UP: return 3;
            case DOWN: return 4;
            case LEFT: return 5;
            case RIGHT: return 6;
        }
        return -1;
    }

    /**
     * Enters the next screen through the loading screen, whose worker resets the old screen and
     * loads the next one.
     */
    public void setScene(Screen next, Vector args) {
        LoadingScreen loading = LoadingScreen.getInstance();
        // The old screen is passed on before currentScreen is replaced, so the loading screen can
        // reset it.
        loading.init(currentScreen, next, args);
        loading.updateAll(args);
        currentScreen = loading;
    }

    public void pause() {
        if (currentScreen != null) {
            currentScreen.stop();
        }
    }

    public void releaseResources() {
        for (int i = 0; i < unitConfigs.length; i++) {
            unitConfigs[i].releaseSprites();
        }
    }

    public void clearStage() {
        // Only memory is reset. The record store keeps the old progress until saveProgress writes.
        savedLevel = savedDifficulty = savedMoney = coins = 0;
        for (int i = 0; i < skills.length; i++) {
            skills[i].level = 0;
            skills[i].refresh();
        }
        for (int i = 0; i < medals.size(); i++) {
            ((Medal) medals.elementAt(i)).level = 0;
            ((Medal) medals.elementAt(i)).updateEffects();
        }
        Medal.enemiesKilled = Medal.coinsCollected = Medal.jumps = Medal.distanceRun = 0;
        Medal.itemsUsed = Medal.bossesDefeated = Medal.levelsCleared = Medal.deaths = 0;
        Medal.counters = new int[3][2];
    }

    /**
     * Recomputes everything that depends on skill levels and on the saved stage.
     */
    public void resetStage() {
        worldIndex = stageIndex = 0;
        for (int i = 0; i < skills.length; i++) {
            skills[i].updateCost();
        }
        for (int i = 0; i < unitConfigs.length; i++) {
            unitConfigs[i].computeLife();
            unitConfigs[i].computePrice();
            unitConfigs[i].computeUpdateTime();
        }
        updateUnlocks();
    }

    /**
     * A tower is open once the saved stage (episode*5+stage) reaches its open level, a map once an
     * episode up to the saved one is played on it, and the second endless mode once the campaign
     * is finished.
     */
    private void updateUnlocks() {
        for (int i = 0; i < buildingTypes.length; i++) {
            // With saved episode 1 and stage 2 the saved stage is 7, so towers with an open level
            // of 7 or less are open.
            unlockFlags.setBit(i, buildingTypes[i].openLevel <= savedLevel * 5 + savedDifficulty ? 1 : 0);
        }
        // The array is rebuilt, so maps opened for a higher saved episode lock again when the
        // saved episode goes down.
        unlocked = new boolean[mapCount];
        for (int e = 0; e <= savedLevel; e++) {
            int map = config.getInt("e" + e + ".map");
            // An episode whose map value is negative unlocks no map.
            if (map >= 0) {
                unlocked[map] = true;
            }
        }
        availableDifficulty[0] = true;
        availableDifficulty[1] = config.getInt("e" + savedLevel + ".map") == -1;
    }

    public void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Progress lives in record 1 alone. With no record, every field keeps its current
            // value.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The read order must match saveProgress exactly: episode, stage, money, points,
                // the 24 skills, the medals, then the medal statistics.
                savedLevel = in.readInt();
                savedDifficulty = in.readInt();
                savedMoney = in.readInt();
                coins = in.readInt();
                for (int i = 0; i < skills.length; i++) {
                    skills[i].load(in);
                }
                for (int i = 0; i < medals.size(); i++) {
                    ((Medal) medals.elementAt(i)).loadLevel(in);
                }
                Medal.loadStats(in);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a won campaign stage the saved stage moves to the next one, or to the next episode
     * when the episode has no further stage. The record is written in every case.
     */
    public void saveProgress() {
        BattleScreen battle = BattleScreen.getInstance();
        if (battle.campaign) {
            // A money value of -1 for the next stage means the episode has no such stage. For
            // example, after stage 4 of episode 0, if e0.l5.money is -1, the save moves to episode
            // 1, stage 0.
            if (config.getInt("e" + battle.episode + ".l" + (battle.stage + 1) + ".money") != -1) {
                savedLevel = battle.episode;
                savedDifficulty = battle.stage + 1;
            } else {
                savedLevel = battle.episode + 1;
                savedDifficulty = 0;
            }
            savedMoney = battle.money;
            updateUnlocks();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedLevel);
            out.writeInt(savedDifficulty);
            out.writeInt(savedMoney);
            out.writeInt(coins);
            for (int i = 0; i < skills.length; i++) {
                skills[i].save(out);
            }
            for (int i = 0; i < medals.size(); i++) {
                ((Medal) medals.elementAt(i)).saveLevel(out);
            }
            Medal.saveStats(out);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record added to a new store gets id 1, which is the id read and
            // overwritten here.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A dark box with a border; anchor HCENTER|VCENTER centres it on x and y, anything else puts
     * its top-left corner there. The clip is left as it is.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int anchor) {
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            x -= w / 2;
            y -= h / 2;
        }
        g.setColor(0x2B2A22);
        g.fillRect(x, y, w, h);
        g.setColor(0x97947E);
        // One less than the size keeps the outline inside the w by h box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Fills value/max of the width in the colour of kind (0 power or health, 1 speed, 2 radius);
     * style 0 is the small bar, 1 the large one, 2 the health bar. With preview, the part up to
     * next/max is shown first in white.
     */
    public void drawBar(Graphics g, int x, int y, int value, int max, int kind, int style, boolean preview, int next,
            int width) {
        // Styles 0, 1 and 2 give heights of 3, 5 and 7.
        int height = 3 + style * 2;
        // The clip is opened to the whole screen so that a clip left by earlier drawing cannot cut
        // the bar. It stays open afterwards.
        g.setClip(0, 0, Constants.viewX, Constants.viewY);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if (preview) {
            g.setColor(0xFFFFFF);
            // Multiplying before dividing keeps the fraction: 3 of 10 in a 40-pixel bar fills 12
            // pixels. A max of 0 throws ArithmeticException.
            g.fillRect(x, y, next * width / max, height);
        }
        g.setColor(kind == 0 ? 0xE04030 : kind == 1 ? 0xE0C030 : 0x30A0E0);
        g.fillRect(x, y, value * width / max, height);
    }

    /**
     * The right soft key hint (back, no, menu) in the bottom-right corner.
     */
    public void drawHud(Graphics g) {
        // The picture holds both hints side by side. It is placed at viewX minus its width, and
        // the half landing from viewX minus half its width is shown. On a 240-pixel screen with a
        // 64-pixel picture, the picture starts at 176 and the part from 208 to 240 shows.
        drawSoftKey(g, Constants.viewX - softKeys.getImage().getWidth() / 2, Constants.viewX - softKeys.getImage().getWidth());
    }

    /**
     * The left soft key hint (yes, confirm) in the bottom-left corner.
     */
    public void drawBackHint(Graphics g, boolean battle) {
        drawSoftKey(g, 0, 0);
    }

    /**
     * Shows the half of the soft key picture that lands at x, then opens the clip to the screen.
     */
    private void drawSoftKey(Graphics g, int x, int imageX) {
        softKeys.drawClipped(g, imageX, Constants.viewY, Graphics.LEFT | Graphics.BOTTOM, 0, x, 0,
                softKeys.getImage().getWidth() / 2, Constants.viewY);
        g.setClip(0, 0, Constants.viewX, Constants.viewY);
    }

    public void drawRegion(Graphics g, CachedImage image, int transform, int sx, int sy, int w, int h, int x, int y, int cx,
            int cy, int cw, int ch) {
        // The clip set here is left in place after the call.
        g.setClip(cx, cy, cw, ch);
        g.drawRegion(image.getImage(), sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
