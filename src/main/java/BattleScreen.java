/*
 * Runs one tower-defence battle as a single shared screen object. updateAll reads the level's
 * attacker lists, money, map, base and images from the shared config. update starts the battle
 * clock. After that, tick advances time, entities, spawning and animations, and render draws the
 * map, entities and HUD. One integer, state, picks which input handler and which per-tick
 * animation runs: map cursor, build menu, upgrade menu, talk bubble, dialog panel, start banner,
 * win, lose, overlay menu or pause sprite. Enemies come from a queue of ten scheduled Wave objects
 * when subMode is 0, or from a timed stream with a shrinking gap when subMode is 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends Screen {
    /**
     * Created lazily by getInstance and reused for every battle, so all per-battle fields must be
     * re-initialised by updateAll.
     */
    private static BattleScreen instance;
    /**
     * Element 0 is a Boolean campaign flag. Elements 1 and 2 are Integers: episode and stage in a
     * campaign, mapId and subMode otherwise.
     */
    public Vector args;
    public boolean campaign;
    public int episode;
    public int stage;
    public int mapId;
    /**
     * 0 selects the scheduled Wave queue and 1 the continuous stream; outside campaigns it also
     * indexes subModeNames to build the endless config prefix.
     */
    private int subMode;
    public TileMap map;
    /**
     * Screen position of the map viewport: loadMap centres map.viewWidth horizontally and fixes
     * the vertical offset at 15 pixels.
     */
    public int offsetX;
    public int offsetY;
    private Animation flameSprite;
    private Animation smokeSprite;
    private Animation arrowSprite;
    /**
     * Cursor position in 16-pixel tiles; handleMapInput clamps it to the map and findTurretAt uses
     * it to pick the selected turret.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Pixel position of the cursor arrow, moved one 16-pixel step per tick toward targetX/targetY
     * (cursor tile times 16) by updateCamera.
     */
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private CachedImage downIcon;
    private CachedImage upIcon;
    private CachedImage sciDigits;
    private int shimmerRange;
    /**
     * Advanced by 2 each tick in updateShimmer; once it passes 64 plus shimmerRange it restarts at
     * minus shimmerRange.
     */
    private int shimmerOffset;
    private int animTick;
    /**
     * While true, gameTime stops and turrets, base, creeps and projectiles are not ticked; menus,
     * talks and end animations set it.
     */
    public boolean paused = false;
    /**
     * Milliseconds of unpaused play since update(); wave start times, talk and build delays, and
     * the stream's spawn timing are all compared with it.
     */
    public long gameTime;
    public long lastTickTime;
    /**
     * 0 start banner, 1 map cursor mode, 2 build menu, 3 upgrade menu, 4 talk bubble, 5 dialog
     * panel, 6/7 win animation and text, 8/9 lose animation and text, 10 overlay menu, 11 pause
     * sprite before returning to map mode.
     */
    public int state;
    private CachedImage buildIcons;
    private Animation tempSprite;
    /**
     * The build icon column slides horizontally from iconX toward iconTargetX by 2 pixels a tick;
     * iconBaseY is the top of the column, set in updateAll.
     */
    private int iconX;
    private int iconTargetX;
    private int iconBaseY;
    /**
     * Index into Game.buildingTypes for the build menu; selectionTime records the last change so
     * buyReady turns on only after 1000 ms on an unlocked entry.
     */
    private int selectedIndex;
    private long selectionTime;
    private boolean buyReady;
    /**
     * Entity lists rebuilt empty by updateAll; each update pass removes elements whose state
     * reaches 5, and reset releases their animations and nulls the lists.
     */
    public Vector turrets;
    public Vector creeps;
    public Base base;
    public Vector projectiles;
    private Animation pauseSprite;
    /**
     * Optional preview animation per building type, ticked while a building is shown in the build
     * menu; every use checks for null first.
     */
    private DefenderSilo[] turretAnims;
    public int difficulty;
    public Animation explodeSprite;
    /**
     * Turret on the cursor tile, or null; recomputed whenever the cursor moves or map mode is
     * entered, and it drives the range circle and bottom info bar.
     */
    private DefenderSilo selected;
    private CachedImage priceTag;
    private CachedImage priceDigits;
    private CachedImage updateButton;
    /**
     * Row of the upgrade menu: 0 power, 1 shoot speed, 2 radius, matching the order of
     * upgradeEnabled and the bars in drawBuildingStats.
     */
    private int upgradeIndex;
    private boolean[] upgradeEnabled;
    private int upgradeMenuX;
    private int upgradeMenuY;
    private CachedImage starIcon;
    /**
     * Vertical position of the highlighted band in drawRangeCircle; it moves 8 pixels a tick and
     * wraps to 0 at mapPixelHeight.
     */
    private int bgScroll;
    public FloatingTextManager messageBox;
    /**
     * Spent by placeTurret on paid builds and compared with prices to pick affordable icon frames
     * and upgrade buttons.
     */
    public int money;
    private String[] subModeNames;
    private MidiPlayer bgm;
    private CachedImage shopImage;
    /**
     * Slide positions: panelY/panelX animate the dialog panel and portrait, talkX the talk bubble,
     * each moved 3 pixels a tick toward its on- or off-screen target.
     */
    private int panelY;
    private int panelX;
    private int talkX;
    private int talkType;
    /**
     * False from updateAll until update() is called, and tick returns at once meanwhile, so
     * nothing moves before the clock is started.
     */
    private boolean active;
    private Animation startSprite;
    private SpotLayer terrain;
    private Animation winSprite;
    private Animation loseSprite;
    /**
     * In subMode 1 it is compared with totalEnemies for the campaign win, sets the creep level in
     * endless play, and is shown when totalEnemies is -1.
     */
    public int killCount;
    /**
     * Time base for the first Wave's start; enterMapMode(true) sets it to gameTime when the start
     * banner finishes.
     */
    private long spawnClock;
    private long prepareTime;
    /**
     * Parallel arrays built from the newAttacker config pairs: the wave number (or spawn count) at
     * which each named attacker becomes available, and its name.
     */
    private int[] attackerWaves;
    private String[] attackerNames;
    private Animation explodeEffect;
    private CachedImage waveNumIcon;
    private CachedImage waveTypeIcon;
    /**
     * spawnInterval is the gap between successive wave starts; waveInterval is the gap between
     * creeps inside one wave. Both come from waveIntervalTime.
     */
    private long spawnInterval;
    private long waveInterval;
    private int baseAttackerNum;
    private long waveElapsed;
    private int spawnIndex;
    private Vector spawnQueue;
    /**
     * subMode 1 timing: the current gap between creeps starts at startSpawnGap and shrinks by
     * rampStep every rampInterval milliseconds down to minSpawnGap.
     */
    private int currentSpawnGap;
    private int rampInterval;
    private int startSpawnGap;
    private int rampStep;
    private int minSpawnGap;
    private long lastSpawnTime;
    private long lastRampTime;
    private int spawnedCount;
    private int startDelay;
    /**
     * Attacker levels the stream can draw from; addSpawnType appends to it whenever spawnedCount
     * reaches an attackerWaves entry.
     */
    private int[] spawnTypes;
    /**
     * Creeps to spawn in subMode 1, read from enemySum; -1 means no limit and switches the wave
     * panel to a kill counter.
     */
    private int totalEnemies;
    private CachedImage insanePanel;
    private CachedImage insaneDigits;

    /**
     * Only the subMode 1 timing constants, in milliseconds, are set here. No creep comes before
     * 2000 ms of game time. The gap starts at 4000, falls by 150 every 4000, and stops at 500.
     * Everything else waits for updateAll.
     */
    private BattleScreen() {
        rampInterval = 4000;
        startSpawnGap = 4000;
        rampStep = 150;
        minSpawnGap = 500;
        startDelay = 2000;
    }

    public static BattleScreen getInstance() {
        if (instance == null) {
            instance = new BattleScreen();
        }
        return instance;
    }

    /**
     * Side codes shared with spawnY: 0 is above the top edge, 1 below the bottom, 3 left of the
     * left edge, and any other value right of the right edge. Off-screen sides sit 20 pixels
     * outside the map. Along the edge, the position is random within the middle third, so a
     * 480-pixel-wide map gives an x between 160 and 320 for sides 0 and 1.
     */
    private int spawnX(int side) {
        switch (side) {
            case 0: return GraphicsUtil.randomInRange(map.mapPixelWidth / 3, map.mapPixelWidth * 2 / 3);
            case 1: return GraphicsUtil.randomInRange(map.mapPixelWidth / 3, map.mapPixelWidth * 2 / 3);
            case 3: return -20;
            default: return map.mapPixelWidth + 20;
        }
    }

    private int spawnY(int side) {
        switch (side) {
            case 0: return -20;
            case 1: return map.mapPixelHeight + 20;
            case 3: return GraphicsUtil.randomInRange(map.mapPixelHeight / 3, map.mapPixelHeight * 2 / 3);
            default: return GraphicsUtil.randomInRange(map.mapPixelHeight / 3, map.mapPixelHeight * 2 / 3);
        }
    }

    /**
     * Prepares a battle from args. The order matters. subModeNames and the campaign fields must be
     * set before loadLevelData and computeStartMoney build config keys. loadLevelData must run
     * before the creep list exists, but the Waves only touch creeps when ticked. The map must load
     * before the camera-dependent fields are used. The clock is not started here: active stays
     * false until update() runs.
     */
    public void updateAll(Vector args) {
        active = false;
        panelY = Constants.viewY;
        panelX = Constants.viewX + 102;
        talkX = -64;
        iconX = Constants.viewX;
        iconTargetX = Constants.viewX;
        // Stacks one 21-pixel row per building type upward from above the 48-pixel bottom bar:
        // with viewY 208 and four types this gives 208 - 49 - 84 = 75.
        iconBaseY = Constants.viewY - 48 - 1 - 21 * Game.getInstance().buildingTypes.length;
        killCount = 0;
        spawnIndex = 0;
        Cursor.getInstance().resetPosition();
        Image image = ImageLoader.loadImage("/explode0.png");
        explodeSprite = new Animation("/explode0.sprite", image, false);
        explodeEffect = new Animation(explodeSprite.getResource(), false);
        explodeEffect.setFlag(false);
        pauseSprite = new Animation("/pause.sprite", "/pause.png", false);
        subModeNames = Game.getInstance().config.getStringArray("subMode");
        // Places the floating messages one text line plus 2 pixels above the bottom bar.
        int messageY = Constants.viewY - 48 - Constants.lineHeight - 2;
        this.messageBox = new FloatingTextManager(5, 2, messageY, 120, 10, Game.getInstance().font, Constants.lineHeight, 16777215, 0, 2000L, true, 0);
        this.args = args;
        // Unboxing casts: args must hold a Boolean at index 0 and Integers at 1 and 2, or a
        // ClassCastException follows.
        campaign = (Boolean) args.elementAt(0);
        if (campaign) {
            episode = (Integer) args.elementAt(1);
            stage = (Integer) args.elementAt(2);
            mapId = Game.getInstance().config.getInt("e" + episode + ".map");
            subMode = Game.getInstance().config.getInt("e" + episode + ".l" + stage + ".subMode");
            // A missing subMode entry reads as -1 here and falls back to the scheduled-wave mode.
            if (subMode == -1) subMode = 0;
        } else {
            mapId = (Integer) args.elementAt(1);
            subMode = (Integer) args.elementAt(2);
        }
        loadLevelData();
        computeStartMoney();
        loadMap();
        initBase();
        initTurrets();
        initCreeps();
        initProjectiles();
        loadDownIcon();
        // The win and lose sprites are kept across battles. Only the start banner is rebuilt each
        // time, because updateStartSprite releases and nulls it once it finishes.
        if (winSprite == null) winSprite = new Animation("/win.sprite", "/win.png", false);
        if (loseSprite == null) loseSprite = new Animation("/lose.sprite", "/lose.png", false);
        this.terrain = new SpotLayer();
        startSprite = new Animation("/battleStart.sprite", "/battleStart.png", false);
        startSprite.setFlag(false);
        startSprite.setFrame(0);
        loadUiImages();
        notifyListeners();
        start();
        visible = true;
    }

    /**
     * Tells every registered Listener that a battle began, except for stage 0 or lower and for
     * episode 0 stage 1, or when no listener list exists.
     */
    private void notifyListeners() {
        if (stage <= 0) return;
        if (episode == 0 && stage == 1) return;
        if (Game.getInstance().battleListeners == null) return;
        int count = Game.getInstance().battleListeners.size();
        for (int i = 0; i < count; i++) {
            Listener listener = (Listener) Game.getInstance().battleListeners.elementAt(i);
            listener.onBattleStart();
        }
    }

    /**
     * The music player is created once per start/stop cycle and played only when music is enabled;
     * stop closes and nulls it, so the next start builds a new one.
     */
    public void start() {
        if (bgm == null) {
            bgm = new MidiPlayer("/menuBGM.mid", "audio/midi", true, true);
        }
        if (Game.getInstance().musicOn) {
            bgm.play();
        }
        super.start();
    }

    public void stop() {
        if (bgm != null) {
            bgm.close();
            bgm = null;
        }
        super.stop();
    }

    /**
     * Each HUD image is loaded only if its field is still null, so images persist across battles.
     * Of these images, reset unloads only buildIcons.
     */
    private void loadUiImages() {
        if (updateButton == null) {
            updateButton = CachedImage.load("buttonUpdate.png", false);
        }
        if (buildIcons == null) {
            buildIcons = CachedImage.load("uiIconBuild.png", false);
        }
        if (waveTypeIcon == null) {
            waveTypeIcon = CachedImage.load("waveIconType.png", false);
        }
        if (waveNumIcon == null) {
            waveNumIcon = CachedImage.load("waveIconNum.png", false);
        }
        if (priceTag == null) {
            priceTag = CachedImage.load("priceTag.png", false);
        }
        if (priceDigits == null) {
            priceDigits = CachedImage.load("numPrice.png", false);
        }
        if (starIcon == null) {
            starIcon = CachedImage.load("updatedStar.png", false);
        }
        if (upIcon == null) {
            upIcon = CachedImage.load("uiUp.png", false);
        }
        if (sciDigits == null) {
            sciDigits = CachedImage.load("numSci.png", false);
        }
        if (insaneDigits == null) {
            insaneDigits = CachedImage.load("numInsane.png", false);
        }
        if (insaneDigits == null) {
            insaneDigits = CachedImage.load("numInsane.png", false);
        }
    }

    /**
     * Starts the battle clock. Game time restarts at 0, lastTickTime is taken now so the first
     * updateTime adds nearly nothing, and resetState puts the screen into the paused start-banner
     * state.
     */
    public void update() {
        active = true;
        gameTime = 0L;
        lastTickTime = System.currentTimeMillis();
        resetState();
    }

    private void resetState() {
        paused = true;
        state = 0;
    }

    /**
     * Builds the config prefix, such as "e1.l3" for episode 1 stage 3, or "endless2." followed by
     * the sub-mode name for map 2.
     */
    private void loadLevelData() {
        if (campaign) {
            loadWaveData("e" + episode + ".l" + stage);
        } else {
            loadWaveData("endless" + mapId + "." + subModeNames[subMode]);
        }
    }

    /**
     * newAttacker is read as pairs of wave number and attacker name. With integer division, an odd
     * trailing entry is ignored: five entries give two pairs. prepareTime must be read before
     * initSpawnQueue uses it for the first wave's start.
     */
    private void loadWaveData(String prefix) {
        String[] entries = Game.getInstance().config.getStringArray(prefix + ".newAttacker");
        attackerWaves = new int[entries.length / 2];
        attackerNames = new String[entries.length / 2];
        for (int i = 0; i < attackerNames.length; i++) {
            attackerWaves[i] = Integer.parseInt(entries[i * 2]);
            attackerNames[i] = entries[i * 2 + 1];
        }
        prepareTime = Game.getInstance().config.getInt(prefix + ".prepareTime");
        // Any subMode other than 0 or 1 leaves both the wave queue and the stream uninitialised.
        switch (subMode) {
            case 0:
                initSpawnQueue(prefix);
                break;
            case 1:
                initInsaneWaves(prefix);
                break;
        }
    }

    /**
     * Resets the stream counters and seeds spawnTypes with the attackers listed for spawn count 0
     * before any creep appears.
     */
    private void initInsaneWaves(String prefix) {
        if (insanePanel == null) {
            insanePanel = CachedImage.load("insanePanel.png", false);
        }
        lastSpawnTime = 0L;
        lastRampTime = 0L;
        spawnedCount = 0;
        spawnTypes = null;
        totalEnemies = Game.getInstance().config.getInt(prefix + ".enemySum");
        addSpawnType();
    }

    /**
     * For each attackerWaves entry equal to the current spawnedCount, the matching attacker's
     * level is appended to spawnTypes. The first append starts from a one-slot array, so the grown
     * array keeps a leading 0 in front of the new level. An unmatched name leaves spawnTypes
     * unchanged.
     */
    private void addSpawnType() {
        for (int i = 0; i < attackerWaves.length; i++) {
            if (spawnedCount != attackerWaves[i]) continue;
            if (spawnTypes == null) spawnTypes = new int[1];
            int[] grown = new int[spawnTypes.length + 1];
            System.arraycopy(spawnTypes, 0, grown, 0, spawnTypes.length);
            for (int j = 0; j < Game.getInstance().attackerTypes.length; j++) {
                if (attackerNames[i].equals(Game.getInstance().attackerTypes[j].key)) {
                    grown[grown.length - 1] = Game.getInstance().attackerTypes[j].level;
                    spawnTypes = grown;
                    break;
                }
            }
        }
    }

    /**
     * Builds ten Waves whose start times step from spawnClock. The first start is prepareTime
     * later, each next one spawnInterval after that. With spawnClock 0, prepareTime 5000 and
     * spawnInterval 20000, the starts are 5000, 25000, 45000 and so on. Each Wave parses its own
     * config entries when it is constructed.
     */
    private void initSpawnQueue(String prefix) {
        baseAttackerNum = Game.getInstance().config.getInt(prefix + ".baseAttackerNum");
        int[] intervals = Game.getInstance().config.getIntArray(prefix + ".waveIntervalTime");
        spawnInterval = intervals[0];
        waveInterval = intervals[1];
        waveElapsed = 0L;
        spawnIndex = 0;
        spawnQueue = new Vector(10);
        long clock = spawnClock;
        // The queue's initial capacity of 10 doubles as the number of Waves created.
        for (int i = 0; i < spawnQueue.capacity(); i++) {
            if (i == 0) {
                clock += prepareTime;
            } else {
                clock += spawnInterval;
            }
            // Copied into finals so the anonymous Wave initialiser can read the loop values.
            final long waveStart = clock;
            final int waveIndex = i;
            // Anonymous Wave subclass: its instance initialiser parses the wave's config, and it
            // overrides trigger, paint and tick with the spawning behaviour.
            spawnQueue.addElement(new Wave() {
                {
                    screen = BattleScreen.this;
                    startTime = waveStart;
                    this.index = waveIndex;
                    spawnCount = 0;
                    Vector vector = new Vector();
                    int hasWave = 1;
                    String[] waveData;
                    if (BattleScreen.this.campaign) {
                        waveData = Game.getInstance().config.getStringArray("e" + BattleScreen.this.episode + ".l" + BattleScreen.this.stage + ".wave" + waveIndex);
                    } else {
                        waveData = Game.getInstance().config.getStringArray("endless" + BattleScreen.this.mapId + "." + BattleScreen.this.subModeNames[BattleScreen.this.subMode] + ".wave" + waveIndex);
                    }
                    // A first entry of "-1" marks a wave without explicit data, which then uses
                    // the defaults in the else branch.
                    if (waveData[0].equals("-1")) hasWave = 0;
                    int count;
                    if (hasWave != 0) {
                        enabledLanes = new boolean[4];
                        int k = 0;
                        for (int lane = 0; lane < enabledLanes.length; lane++) {
                            // The first four entries are lane flags in spawnX/spawnY side order;
                            // only the literal "false" disables a lane.
                            if (waveData[k].equals("false")) {
                                enabledLanes[lane] = false;
                            } else {
                                enabledLanes[lane] = true;
                            }
                            k++;
                        }
                        // After the lanes comes the creep count, where 0 means baseAttackerNum.
                        // Then comes the level, and the remaining entries are attacker names.
                        count = Integer.parseInt(waveData[k]);
                        if (count == 0) {
                            count = BattleScreen.this.baseAttackerNum;
                        }
                        k++;
                        enemyLevel = Integer.parseInt(waveData[k]);
                        // A level of 0 is derived. In a campaign it is episode*5 + stage +
                        // 2*distanceRun, so episode 1, stage 2 and distanceRun 1 give 9. In
                        // endless play it is index + index/2, so wave 5 gives 7.
                        if (enemyLevel == 0) {
                            if (BattleScreen.this.campaign) {
                                enemyLevel = BattleScreen.this.episode * 5 + BattleScreen.this.stage;
                                enemyLevel += Medal.distanceRun * 2;
                            } else {
                                enemyLevel = waveIndex + waveIndex / 2;
                            }
                        }
                        k++;
                        for (int m = k; m < waveData.length; m++) {
                            vector.addElement(waveData[m]);
                        }
                    } else {
                        // Default wave: all lanes open, baseAttackerNum creeps at level waveIndex,
                        // drawn from every attacker introduced at or before this wave.
                        enabledLanes = new boolean[]{true, true, true, true};
                        count = BattleScreen.this.baseAttackerNum;
                        enemyLevel = waveIndex;
                        for (int j = 0; j < BattleScreen.this.attackerNames.length; j++) {
                            if (BattleScreen.this.attackerWaves[j] > waveIndex) continue;
                            vector.addElement(BattleScreen.this.attackerNames[j]);
                        }
                    }
                    // Each name is mapped to its attacker level plus one, so 0 means not yet
                    // matched and the first matching attackerTypes entry wins.
                    int[] typeIds = new int[vector.size()];
                    for (int j = 0; j < Game.getInstance().attackerTypes.length; j++) {
                        for (int k = 0; k < typeIds.length; k++) {
                            if (typeIds[k] != 0) continue;
                            if (((String) vector.elementAt(k)).equals(Game.getInstance().attackerTypes[j].key)) {
                                typeIds[k] = Game.getInstance().attackerTypes[j].level + 1;
                            }
                        }
                    }
                    enemyIds = new int[count];
                    for (int j = 0; j < enemyIds.length; j++) {
                        // Each creep slot gets a random type from the resolved list, undoing the
                        // plus-one offset.
                        int pick = GraphicsUtil.randomInRange(0, typeIds.length - 1);
                        enemyIds[j] = typeIds[pick] - 1;
                    }
                    int[] talk;
                    if (BattleScreen.this.campaign) {
                        talk = Game.getInstance().config.getIntArray("e" + BattleScreen.this.episode + ".l" + BattleScreen.this.stage + ".wave" + waveIndex + "Talk");
                    } else {
                        talk = Game.getInstance().config.getIntArray("endless" + BattleScreen.this.mapId + "." + BattleScreen.this.subModeNames[BattleScreen.this.subMode] + ".wave" + waveIndex + "Talk");
                    }
                    // Talk data is [talk type, delay after startTime]; updateStandardSpawn opens
                    // it once gameTime reaches startTime + talkSecond, if talkFirst is positive.
                    if (talk.length > 1) {
                        talkFirst = talk[0];
                        talkSecond = talk[1];
                    }
                    buildPending = false;
                    int[] build;
                    if (BattleScreen.this.campaign) {
                        build = Game.getInstance().config.getIntArray("e" + BattleScreen.this.episode + ".l" + BattleScreen.this.stage + ".wave" + waveIndex + "Build");
                    } else {
                        build = Game.getInstance().config.getIntArray("endless" + BattleScreen.this.mapId + "." + BattleScreen.this.subModeNames[BattleScreen.this.subMode] + ".wave" + waveIndex + "Build");
                    }
                    // Build data is a delay followed by triples of building type, column and row.
                    // Seven values give (7 - 1) / 3 = 2 scripted turrets, placed free once
                    // gameTime reaches startTime + buildTalkId.
                    if (build.length > 1) {
                        buildTalkId = build[0];
                        buildEntries = new int[(build.length - 1) / 3][3];
                        int k = 1;
                        for (int row = 0; row < buildEntries.length; row++) {
                            for (int col = 0; col < buildEntries[row].length; col++) {
                                buildEntries[row][col] = build[k];
                                k++;
                            }
                        }
                        buildDone = false;
                    }
                }

                // Marks the wave as started. spawnCount 1 means the first creep is due, and the
                // explosion effect shared by all Waves restarts from frame 0.
                public void trigger() {
                    screen.spawnIndex++;
                    spawnCount = 1;
                    screen.explodeEffect.setFlag(true);
                    screen.explodeEffect.setFrame(0);
                }

                public void paint(Graphics graphics, int x, int y) {
                    // Only waiting waves inside the 154-pixel strip starting at x 19 draw their
                    // panel. Each shows the wave number and a 9-pixel icon cell chosen by the
                    // highest specialIndex among its creeps. maxTier 3 shifts the strip left by 18
                    // pixels, showing the third cell.
                    if (spawnCount == 0 && x - 19 < 154) {
                        Game.getInstance().drawPanel(graphics, x, y, 25, 13, 0);
                        GraphicsUtil.drawNumber(graphics, screen.waveNumIcon.getImage(), index + 1, 0, x + 3, y + 3, -1, 1, 0, false, null, 2);
                        for (int j = 0; j < enemyIds.length; j++) {
                            if (Game.getInstance().attackerTypes[enemyIds[j]].specialIndex > maxTier) {
                                maxTier = Game.getInstance().attackerTypes[enemyIds[j]].specialIndex;
                            }
                        }
                        graphics.setClip(x + 13, y + 2, 9, 9);
                        screen.waveTypeIcon.drawImage(graphics, x + 13 - (maxTier - 1) * 9, y + 2, 0);
                    } else if (screen.explodeEffect.isFinished()) {
                        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
                        screen.explodeEffect.draw(graphics, x, y + 7);
                    }
                }

                public void tick() {
                    // Plays the shared explosion only after the wave has started. Once the last
                    // frame is reached, the flag is cleared and the animation stops.
                    if (spawnCount > 0 && screen.explodeEffect.getFrame() < screen.explodeEffect.getFrameCount() - 1) {
                        screen.explodeEffect.tick();
                    } else if (screen.explodeEffect.getFrame() >= screen.explodeEffect.getFrameCount() - 1) {
                        screen.explodeEffect.setFlag(false);
                    }
                    // Creep n (spawnCount n) is released at startTime + (n-1) * waveInterval. With
                    // startTime 5000 and waveInterval 1000, creeps appear at 5000, 6000, 7000 and
                    // so on. spawnCount ends at enemyIds.length + 1, which tells
                    // updateStandardSpawn the wave is done.
                    if (spawnCount > 0 && spawnCount <= enemyIds.length && screen.gameTime >= startTime + (spawnCount - 1) * screen.waveInterval) {
                        int pick;
                        // Random sides are redrawn until an enabled lane comes up.
                        do {
                            pick = GraphicsUtil.randomInRange(0, 3);
                        } while (!enabledLanes[pick]);
                        int spawnX = screen.spawnX(pick);
                        int spawnY = screen.spawnY(pick);
                        screen.creeps.addElement(new Creep(0, 0, Game.getInstance().attackerTypes[enemyIds[spawnCount - 1]], enemyLevel, spawnX, spawnY));
                        spawnCount++;
                    }
                }
            });
        }
    }

    /**
     * Start money is the configured amount scaled by 100 percent plus skill 0's bonus, if that
     * skill has a level. With 300 configured and a bonus of 20, the player gets 300 * 120 / 100 =
     * 360. Campaign stages after stage 0 also add the money saved from earlier play.
     */
    private void computeStartMoney() {
        int percent;
        if (Game.getInstance().skills[0].level > 0) {
            percent = 100 + Game.getInstance().skills[0].eff0Value;
        } else {
            percent = 100;
        }
        if (campaign) {
            if (stage == 0) {
                money = Game.getInstance().config.getInt("e" + episode + ".l" + stage + ".money") * percent / 100;
            } else {
                money = Game.getInstance().savedMoney + Game.getInstance().config.getInt("e" + episode + ".l" + stage + ".money") * percent / 100;
            }
        } else {
            money = Game.getInstance().config.getInt("endless" + mapId + "." + subModeNames[subMode] + ".money") * percent / 100;
        }
    }

    private void initProjectiles() {
        projectiles = new Vector();
    }

    private void initCreeps() {
        creeps = new Vector();
    }

    private void initTurrets() {
        turrets = new Vector();
    }

    /**
     * The map's remnant entry lists two resource names, made into absolute paths, followed by two
     * integers passed to the Base constructor.
     */
    private void initBase() {
        String[] remnant = Game.getInstance().config.getStringArray("map" + mapId + ".remnant");
        base = new Base(0, Game.getInstance().baseConfigs[mapId], Integer.parseInt(remnant[2]), Integer.parseInt(remnant[3]), "/" + remnant[0], "/" + remnant[1]);
    }

    /**
     * Returns to free cursor mode. Building icons are reloaded, the clock is unpaused, and the
     * turret under the cursor is re-selected with fresh upgrade flags. reset=true only comes from
     * the end of the start banner and anchors spawnClock there.
     */
    public void enterMapMode(boolean reset) {
        for (int i = 0; i < Game.getInstance().buildingTypes.length; i++) {
            Game.getInstance().buildingTypes[i].reloadIcon();
        }
        paused = false;
        state = 1;
        if (arrowSprite == null) {
            arrowSprite = new Animation("/jiantou.sprite", "/jiantou.png", false);
        }
        selected = findTurretAt(cursorCol, cursorRow);
        updateUpgradeFlags();
        if (reset) {
            spawnClock = gameTime;
        }
    }

    /**
     * Pauses and hands control to BattleMenu; handleTouch routes all input there while state is
     * 10.
     */
    private void enterOverlay() {
        paused = true;
        state = 10;
        BattleMenu.getInstance().enter();
    }

    /**
     * Pauses and starts sliding the talk bubble in from talkX -64; talkType is later passed to
     * openPanel as the dialog kind.
     */
    private void startTalk(byte type) {
        paused = true;
        talkType = type;
        talkX = -64;
        state = 4;
    }

    /**
     * Each end sequence uses two sprite sequences: 0 plays the animation (state 6 or 8), and 1
     * loops the result with the return text (state 7 or 9).
     */
    private void startWinAnim() {
        winSprite.seekTo(0);
        state = 6;
    }

    private void showWinText() {
        winSprite.seekTo(1);
        state = 7;
    }

    private void startLoseAnim() {
        loseSprite.seekTo(0);
        state = 8;
    }

    private void showLoseText() {
        loseSprite.seekTo(1);
        state = 9;
    }

    /**
     * Pauses and opens the Dialog of the given kind; updateShop then slides the panel in and
     * watches for the dialog to finish.
     */
    private void openPanel(byte kind) {
        paused = true;
        state = 5;
        Dialog.getInstance().init(kind, Constants.charWidth, Constants.lineHeight, 152, 53, true, true);
    }

    /**
     * Opens the build menu at the first building. The icon column slides in to 21 pixels from the
     * right edge, and the cursor jumps to the centre of the first icon. buyReady waits the usual
     * 1000 ms.
     */
    private void enterBuildSelect() {
        paused = true;
        state = 2;
        selectedIndex = 0;
        iconTargetX = Constants.viewX - 1 - 20;
        buyReady = false;
        Cursor.getInstance().setTarget(iconTargetX + 10, iconBaseY + 13);
        selectionTime = System.currentTimeMillis();
    }

    /**
     * Opens the upgrade menu on the power row. The cursor goes to the button column, 101 pixels
     * right of the menu's left edge and 21 below its top. With a 176 by 208 view that is (133,
     * 77), and each further row is 30 pixels lower.
     */
    private void enterUpgradeSelect() {
        paused = true;
        state = 3;
        upgradeIndex = 0;
        int menuLeft = Constants.viewX / 2 - 56;
        int menuTop = Constants.viewY / 2 - 48;
        upgradeMenuX = menuLeft + 101;
        upgradeMenuY = menuTop + 21;
        Cursor.getInstance().setTarget(upgradeMenuX, upgradeMenuY);
    }

    /**
     * A stat can be upgraded while its level is below 2. The turret is marked upgradeLocked only
     * when all three stats are at 2 or more. With no selected turret, the previous flags are left
     * as they are.
     */
    private void updateUpgradeFlags() {
        if (selected == null) return;
        upgradeEnabled = new boolean[]{selected.powerLevel < 2, selected.speedLevel < 2, selected.radiusLevel < 2};
        selected.upgradeLocked = true;
        for (int i = 0; i < upgradeEnabled.length; i++) {
            if (upgradeEnabled[i]) {
                selected.upgradeLocked = false;
                return;
            }
        }
    }

    private void loadDownIcon() {
        downIcon = CachedImage.load("uiDown.png", false);
    }

    /**
     * Loads the map's tile layers and tile images. The camera starts centred on the map and
     * snapped down to the 16-pixel grid. A 480-pixel-wide map in a 176-pixel view gives (240 - 88)
     * / 16 * 16 = 144. The cursor starts on the centre tile, with the arrow already at its target.
     */
    private void loadMap() {
        String[] tileFiles = Game.getInstance().config.getStringArray("tile" + Game.getInstance().config.getString("map" + mapId + ".tile") + ".file");
        map = new TileMap(Game.getInstance().config.getStringArray("map" + mapId + ".mapFile"), tileFiles[0], tileFiles[1], 8, true);
        int viewW = Constants.viewX;
        int viewH = Constants.viewY - 48;
        map.setCamera((map.mapPixelWidth / 2 - viewW / 2) / 16 * 16, (map.mapPixelHeight / 2 - viewH / 2) / 16 * 16, viewW, viewH);
        offsetX = (Constants.viewX - map.viewWidth) / 2;
        offsetY = 15;
        cursorCol = map.mapPixelWidth / 16 / 2;
        cursorRow = map.mapPixelHeight / 16 / 2;
        scrollX = cursorCol * 16;
        scrollY = cursorRow * 16;
        targetX = scrollX;
        targetY = scrollY;
        difficulty = Game.getInstance().config.getInt("map" + mapId + ".difficulty");
    }

    /**
     * Draws back to front: map tiles, range circles, entity overlays, then terrain, base and
     * turrets row by row. Creeps follow, sorted by row, then projectiles, the cursor arrow, status
     * bars, messages, and the HUD layers last.
     */
    public void render(Graphics graphics) {
        long now = System.currentTimeMillis();
        int y = 20;
        map.drawScrolled(graphics, offsetX, offsetY);
        drawSelections(graphics);
        for (int i = 0; i < creeps.size(); i++) {
            Creep creep = (Creep) creeps.elementAt(i);
            creep.drawOverlay(graphics);
        }
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
            silo.drawOverlay(graphics);
        }
        for (int i = 0; i < projectiles.size(); i++) {
            AnimatedUnit projectile = (AnimatedUnit) projectiles.elementAt(i);
            projectile.drawOverlay(graphics);
        }
        // Projectiles in state 2 whose turret stats set ammoFlag2 are drawn here, beneath the base
        // and turrets. The later projectile pass skips them.
        for (int i = 0; i < projectiles.size(); i++) {
            AnimatedUnit projectile = (AnimatedUnit) projectiles.elementAt(i);
            if (projectile.state == 2 && projectile.leader.stats.ammoFlag2) {
                projectile.paint(graphics);
            }
        }
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        // Base and towers are drawn row by row together with the terrain spots
        int lastLayer = 0;
        // Walking rows top to bottom lets things on lower rows overdraw those above them.
        for (int layer = 0; layer < map.mapTileHeight; layer++) {
            terrain.draw(graphics, layer);
            int layerIndex = layer;
            if (layerIndex == lastLayer) continue;
            if (base.row == layerIndex) {
                base.paint(graphics);
            }
            for (int i = 0; i < turrets.size(); i++) {
                DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
                if (silo.row == layerIndex) {
                    silo.draw(graphics);
                    silo.paintWithOverlay(graphics);
                }
            }
            lastLayer = layerIndex;
        }
        // A creep's row comes from its controller's y offset divided by 16, so creeps lower on
        // screen are painted later.
        for (int layer = 0; layer < map.mapTileHeight; layer++) {
            for (int i = 0; i < creeps.size(); i++) {
                Creep creep = (Creep) creeps.elementAt(i);
                if (creep.controller.offsetY / 16 == layer) {
                    creep.paint(graphics);
                }
            }
        }
        // Projectiles without a target are drawn only if ammoFlag1 is set, and those already drawn
        // under the turrets are skipped.
        for (int i = 0; i < projectiles.size(); i++) {
            AnimatedUnit projectile = (AnimatedUnit) projectiles.elementAt(i);
            int draw = 1;
            if (projectile.target == null && !projectile.leader.stats.ammoFlag1) draw = 0;
            if (projectile.state == 2 && projectile.leader.stats.ammoFlag2) draw = 0;
            if (draw != 0) projectile.paint(graphics);
        }
        if (arrowSprite != null) {
            graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
            arrowSprite.draw(graphics, offsetX + scrollX - map.cameraX + 8, offsetY + scrollY - map.cameraY + 8);
        }
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
            silo.drawStatusBars(graphics);
        }
        for (int i = 0; i < creeps.size(); i++) {
            Creep creep = (Creep) creeps.elementAt(i);
            creep.drawStatusBars(graphics);
        }
        base.drawStatusBars(graphics);
        messageBox.paint(graphics, false, 0, 0);
        renderLayers(graphics);
        int timeY;
        drawTimeStamp(graphics, "bt", now, timeY = y + Constants.lineHeight);
        drawPlaceholder(graphics, Constants.viewX - 40, 20);
    }

    private void drawPlaceholder(Graphics graphics, int x, int y) {
    }

    private long drawTimeStamp(Graphics graphics, String text, long time, int y) {
        return System.currentTimeMillis();
    }

    /**
     * Draws the tag at (x, y) with the price in its digit strip 8 pixels right and 2 down, using
     * the full-screen clip.
     */
    private void drawPriceTag(Graphics graphics, int x, int y, int price) {
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        priceTag.drawImage(graphics, x, y, 0, 0);
        GraphicsUtil.drawNumber(graphics, priceDigits.getImage(), price, 0, x + 8, y + 2, 1, 1, 0, false, null, 2);
    }

    /**
     * Draws an inner and outer ring with four tick marks on each, each tick one fifth of the ring
     * width long. Inner 16 and outer 66 give 10-pixel ticks. The second pass redraws everything
     * clipped to a 30-pixel band at bgScroll in the contrasting colour, so a highlighted stripe
     * sweeps down the circle. Rings of radius 0 are skipped.
     */
    private void drawRangeCircle(Graphics graphics, int inner, int outer, int cx, int cy) {
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
                if (mapId == 0) {
                    graphics.setColor(11184810);
                } else {
                    graphics.setColor(4473924);
                }
            } else {
                graphics.setClip(0, offsetY + bgScroll - map.cameraY, Constants.viewX, 30);
                if (mapId == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
            }
            if (inner > 0) {
                graphics.drawArc(cx - inner, cy - inner, inner * 2, inner * 2, 0, 360);
            }
            if (outer > 0) {
                graphics.drawArc(cx - outer, cy - outer, outer * 2, outer * 2, 0, 360);
            }
            int tickGap = (outer - inner) / 5;
            if (inner > 0) {
                graphics.drawLine(cx, cy - inner, cx, cy - inner - tickGap);
            }
            graphics.drawLine(cx, cy - outer + tickGap, cx, cy - outer);
            if (inner > 0) {
                graphics.drawLine(cx + inner + 1, cy, cx + inner + tickGap + 1, cy);
            }
            graphics.drawLine(cx + outer - tickGap + 1, cy, cx + outer + 1, cy);
            if (inner > 0) {
                graphics.drawLine(cx, cy + inner + 1, cx, cy + inner + tickGap + 1);
            }
            graphics.drawLine(cx, cy + outer - tickGap + 1, cx, cy + outer + 1);
            if (inner > 0) {
                graphics.drawLine(cx - inner, cy, cx - inner - tickGap, cy);
            }
            graphics.drawLine(cx - outer + tickGap, cy, cx - outer, cy);
        }
    }

    /**
     * In the build menu the circle shows the chosen building's first-level range at the cursor
     * tile's centre. A selected turret shows its current radius-level range around its own
     * position.
     */
    private void drawSelections(Graphics graphics) {
        switch (state) {
            case 2:
                drawRangeCircle(graphics, Game.getInstance().buildingTypes[selectedIndex].radiusMinTable[0], Game.getInstance().buildingTypes[selectedIndex].radiusMaxTable[0], offsetX + scrollX + 8 - map.cameraX, offsetY + scrollY + 8 - map.cameraY);
                break;
        }
        if (selected != null) {
            drawRangeCircle(graphics, selected.stats.radiusMinTable[selected.radiusLevel], selected.stats.radiusMaxTable[selected.radiusLevel], offsetX + selected.controller.offsetX - map.cameraX, offsetY + selected.controller.offsetY - map.cameraY);
        }
        if (flameSprite != null) {
            graphics.setClip(offsetX, offsetY, map.viewWidth, map.viewHeight);
            flameSprite.draw(graphics, offsetX + scrollX - map.cameraX + 8, offsetY + scrollY - map.cameraY + 8);
        }
        if (smokeSprite != null) {
            graphics.setClip(offsetX, offsetY, map.viewWidth, map.viewHeight);
            smokeSprite.draw(graphics, offsetX + scrollX - map.cameraX + 8, offsetY + scrollY - map.cameraY + 8);
        }
    }

    /**
     * Returns early while the column is off the right edge. The icon sheet is 20-pixel cells.
     * Unaffordable types use the cell 20 pixels to the left, and each unlocked type uses row i.
     * Locked types use the row after all types, and only unlocked ones get a price tag.
     */
    private void drawBuildMenu(Graphics graphics) {
        if (buildIcons == null || iconX >= Constants.viewX) return;
        int unitCount = Game.getInstance().buildingTypes.length;
        for (int i = 0; i < unitCount; i++) {
            int rowY = iconBaseY + i * 21;
            graphics.setClip(iconX, rowY, 20, 20);
            int priceOffset = (money >= Game.getInstance().buildingTypes[i].finalPrice) ? 0 : -20;
            int pad = 0;
            int rowOffset;
            int unlocked;
            if (!Game.getInstance().unlockFlags.isBitSet(i)) {
                rowOffset = -(20 * unitCount);
                unlocked = 0;
            } else {
                rowOffset = -i * 20;
                unlocked = 1;
            }
            buildIcons.drawImage(graphics, iconX + priceOffset, rowY + rowOffset, 0, 0);
            if (unlocked != 0) {
                drawPriceTag(graphics, iconX + 0, rowY + 12, Game.getInstance().buildingTypes[i].finalPrice);
            }
        }
        if (buyReady) {
            drawBuildPopup(graphics);
        }
    }

    private void drawBuildPopup(Graphics graphics) {
        drawBlankPanel(graphics);
        drawBuildDetails(graphics);
    }

    /**
     * Centres an 85 by 56 popup with the building's name on top. Below it sit three 11-pixel stat
     * icons and the first-level stat bars in a 12-pixel-per-row layout.
     */
    private void drawBuildDetails(Graphics graphics) {
        int popupW = 85;
        int popupH = 56;
        int popupX = Constants.viewX / 2 - popupW / 2;
        int popupY = Constants.viewY / 2 - popupH / 2;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        Game.getInstance().drawPanel(graphics, popupX, popupY, popupW, popupH, 0);
        int textY = popupY + 3;
        Game.getInstance().buildingTypes[selectedIndex].getNameImage().drawImage(graphics, Constants.viewX / 2, textY, 17, 0);
        textY += 15;
        int iconCol = 3;
        int rowStep = 12;
        for (int row = 0; row < 3; row++) {
            downIcon.drawClipped(graphics, popupX + iconCol, textY + rowStep * row - row * 11, 0, 0, popupX + iconCol, textY + rowStep * row, 21, 11);
        }
        iconCol += 22;
        drawBuildingStats(graphics, Game.getInstance().buildingTypes[selectedIndex], 0, 0, 0, false, popupX + iconCol, textY + 2, 0, 0, rowStep, false, 0);
    }

    private void drawBlankPanel(Graphics graphics) {
    }

    // Draws the power, shoot speed and radius bars; the highlighted row also shows the next level
    private void drawBuildingStats(Graphics graphics, UnitConfig unit, int power, int speed, int radius, boolean large,
            int x, int y, int barWidth, int stepX, int stepY, boolean highlight, int highlightIndex) {
        // The large style goes to the 78-pixel bars of the upgrade menu, and the small one to the
        // info panels.
        int style;
        if (large) {
            style = 1;
        } else {
            style = 0;
        }
        // Each bar is the stat's value above the global minimum, drawn against the global
        // min-to-max span. Bar width is barWidth when given, otherwise 78 for large and 32 for
        // small.
        int[] values = {unit.powerTable[power] - UnitConfig.powerMin, unit.shootData[speed] - UnitConfig.shootSpeedMin, unit.radiusMaxTable[radius] - UnitConfig.radiusRangeMin};
        int[] spans = {UnitConfig.powerMax - UnitConfig.powerMin, UnitConfig.shootSpeedMax - UnitConfig.shootSpeedMin, UnitConfig.radiusRangeMax - UnitConfig.radiusRangeMin};
        int width;
        if (barWidth != 0) {
            width = barWidth;
        } else if (large) {
            width = 78;
        } else {
            width = 32;
        }
        for (int k = 0; k < 3; k++) {
            if (highlight && k == highlightIndex) {
                int next;
                switch (k) {
                    case 0:
                        // The highlighted row also previews the next table entry. The index wraps
                        // with modulo, so level 2 in a three-entry table previews entry 0.
                        next = unit.powerTable[(power + 1) % unit.powerTable.length] - UnitConfig.powerMin;
                        break;
                    case 1:
                        next = unit.shootData[(speed + 1) % unit.shootData.length] - UnitConfig.shootSpeedMin;
                        break;
                    default:
                        next = unit.radiusMaxTable[(radius + 1) % unit.radiusMaxTable.length] - UnitConfig.radiusRangeMin;
                        break;
                }
                Game.getInstance().drawBar(graphics, x + stepX * k, y + stepY * k, values[k], spans[k], k, style, true, next, width);
            } else {
                Game.getInstance().drawBar(graphics, x + stepX * k, y + stepY * k, values[k], spans[k], k, style, false, 0, width);
            }
        }
    }

    /**
     * Order sets stacking. Bars and HUD go under the menus, panels and end sprites. BattleMenu,
     * the cursor and the pause sprite are drawn last and sit on top. The global HUD is hidden
     * while the overlay menu is open.
     */
    private void renderLayers(Graphics graphics) {
        drawTopBar(graphics);
        drawBottomBar(graphics);
        if (state != 10) {
            Game.getInstance().drawHud(graphics);
        }
        drawBuildMenu(graphics);
        drawUpgradeMenu(graphics);
        drawShopPanel(graphics);
        drawTalkBubble(graphics);
        drawStartSprite(graphics);
        drawWinSprite(graphics);
        drawWinText(graphics);
        drawLoseSprite(graphics);
        drawLoseText(graphics);
        BattleMenu.getInstance().paint(graphics);
        Cursor.getInstance().paint(graphics);
        drawPauseSprite(graphics);
    }

    private void drawPauseSprite(Graphics graphics) {
        if (state != 11) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        pauseSprite.draw(graphics, 8, 22);
    }

    private void drawWinSprite(Graphics graphics) {
        if (state != 6) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        winSprite.draw(graphics, Constants.viewX / 2, Constants.viewY / 2);
    }

    private void drawWinText(Graphics graphics) {
        if (state != 7) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        winSprite.draw(graphics, Constants.viewX / 2, Constants.viewY / 2);
        String message = "Вернутся на базу";
        GraphicsUtil.drawWrappedText(graphics, message.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, Constants.viewX, Constants.viewX / 2 - Game.getInstance().font.stringWidth(message) / 2, Constants.viewY / 2 + 24, 0, 0, 0, Constants.viewX, Constants.viewY, 10740163, true, true, 0);
    }

    private void drawLoseSprite(Graphics graphics) {
        if (state != 8) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        loseSprite.draw(graphics, Constants.viewX / 2, Constants.viewY / 2);
    }

    private void drawLoseText(Graphics graphics) {
        if (state != 9) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        loseSprite.draw(graphics, Constants.viewX / 2, Constants.viewY / 2);
        String message = "Вернутся на базу";
        GraphicsUtil.drawWrappedText(graphics, message.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, Constants.viewX, Constants.viewX / 2 - Game.getInstance().font.stringWidth(message) / 2, Constants.viewY / 2 + 24, 0, 0, 0, Constants.viewX, Constants.viewY, 14988226, true, true, 0);
    }

    private void drawStartSprite(Graphics graphics) {
        if (state != 0 || !startSprite.isFinished()) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        startSprite.draw(graphics, Constants.viewX / 2, Constants.viewY / 2);
    }

    /**
     * The bubble stays drawn after state 4 ends until talkX slides back to -64, so it can animate
     * out.
     */
    private void drawTalkBubble(Graphics graphics) {
        if (state != 4 && talkX <= -64) return;
        String message = Game.getInstance().config.getString("battle.talkIncome");
        int bubbleW = Constants.charWidth * 8;
        int bubbleH = Constants.lineHeight * 2 + 8;
        Game.getInstance().drawPanel(graphics, talkX, Constants.viewY / 2, bubbleW, bubbleH, 3);
        int textX = talkX - bubbleW / 2;
        int textY = Constants.viewY / 2 - bubbleH / 2;
        GraphicsUtil.drawWrappedText(graphics, message.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, 512, textX + 3, textY + 3, 0, 0, 0, Constants.viewX, Constants.viewY, 16777215, true, false, 0);
    }

    /**
     * The dialog panel is drawn while in state 5 and afterwards until panelY has slid down past
     * the screen bottom.
     */
    private void drawShopPanel(Graphics graphics) {
        if (state != 5 && panelY >= Constants.viewY) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        Game.getInstance().drawPanel(graphics, 0, panelY - 7, Constants.viewX, 64, 0);
        Dialog.getInstance().paint(graphics, 11, panelY, Game.getInstance().font, 16777215, false, 0);
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        Dialog.getInstance().paintPortrait(graphics, panelX, 144);
    }

    /**
     * The top bar shows three icon cells from upIcon at fixed x slots, the base health bar, money
     * and the coin total.
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        int barX = 0;
        Game.getInstance().drawPanel(graphics, 0, -4, Constants.viewX, 22, 0);
        int slotW = 18;
        int slotH = 14;
        int[] slots = {2, 86, 131};
        for (int k = 0; k < 3; k++) {
            upIcon.drawClipped(graphics, barX + slots[k] - k * slotW, 1, 0, 0, barX + slots[k], 1, slotW, slotH);
        }
        Game.getInstance().drawBar(graphics, barX + 20, 3, base.health, base.stats.life, 0, 2, false, 0, 47);
        int moneyX = 104;
        int scoreX = 149;
        GraphicsUtil.drawNumber(graphics, sciDigits.getImage(), money, 0, barX + moneyX, 2, -1, 1, 0, false, null, 0);
        GraphicsUtil.drawNumber(graphics, sciDigits.getImage(), Game.getInstance().coins, 0, barX + scoreX, 2, -1, 1, 0, false, null, 0);
    }

    /**
     * The bottom 48-pixel bar holds the wave progress strip, plus the selected turret's name and
     * stats when one is selected.
     */
    private void drawBottomBar(Graphics graphics) {
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        Game.getInstance().drawPanel(graphics, 0, Constants.viewY - 48, Constants.viewX, 52, 0);
        drawEmptyHud(graphics);
        drawWaveProgress(graphics);
        if (selected != null) {
            drawBlankInfo(graphics);
            drawSelectedInfo(graphics);
        }
    }

    /**
     * Spreads the three stats evenly across the bar. With viewX 176 the spacing is (176 - 32) / 3
     * = 48 pixels. Each icon takes 21 pixels, leaving 48 - 24 = 24-pixel bars.
     */
    private void drawSelectedInfo(Graphics graphics) {
        int infoY = Constants.viewY - 48 + 3;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        selected.stats.getNameImage().drawImage(graphics, Constants.viewX / 2, infoY, 17, 0);
        infoY += 14;
        int iconOffset = 16;
        int spacing = (Constants.viewX - iconOffset * 2) / 3;
        for (int k = 0; k < 3; k++) {
            downIcon.drawClipped(graphics, iconOffset + spacing * k, infoY - k * 11, 0, 0, iconOffset + spacing * k, infoY, 21, 11);
        }
        iconOffset += 22;
        drawBuildingStats(graphics, selected.stats, selected.powerLevel, selected.speedLevel, selected.radiusLevel, false, iconOffset, infoY + 2, spacing - 21 - 3, spacing, 0, false, 0);
    }

    private void drawBlankInfo(Graphics graphics) {
    }

    /**
     * subMode 0 slides upcoming Waves left through a 154-pixel strip. The first Wave sits
     * (startTime - gameTime) * 25 / spawnInterval pixels right of x 19, and each later one 25
     * pixels further. Eight seconds before the start with spawnInterval 20000, it sits 10 pixels
     * in. Only maxVisible waiting waves are drawn (2, or skill 1's value). Started waves do not
     * count toward that limit.
     */
    private void drawWaveProgress(Graphics graphics) {
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        graphics.setColor(0);
        graphics.fillRect(18, 191, 156, 15);
        if (subMode == 0) {
            if (spawnQueue.size() > 0) {
                int progress = (int) ((((Wave) spawnQueue.elementAt(0)).startTime - gameTime) * 25L / spawnInterval);
                int maxVisible = 2;
                if (Game.getInstance().skills[1].level > 0) {
                    maxVisible = Game.getInstance().skills[1].eff0Value;
                }
                int shown = 0;
                for (int idx = 0; idx < spawnQueue.size(); idx++) {
                    if (shown >= maxVisible) continue;
                    Wave wave = (Wave) spawnQueue.elementAt(idx);
                    graphics.setClip(19, 192, 154, 13);
                    wave.paint(graphics, 19 + progress + idx * 25, 192);
                    if (wave.spawnCount != 0) continue;
                    shown++;
                }
            }
        } else if (subMode == 1) {
            graphics.setClip(19, 192, 56, 12);
            int yOffset = 0;
            int remaining = totalEnemies - spawnedCount;
            // totalEnemies -1 means an endless stream, so the panel uses its other 12-pixel row
            // and shows kills instead of creeps left.
            if (totalEnemies == -1) {
                yOffset = -12;
                remaining = killCount;
            }
            insanePanel.drawImage(graphics, 19, 192 + yOffset, 0);
            GraphicsUtil.drawNumber(graphics, insaneDigits.getImage(), remaining, 0, 77, 192, -1, 1, 0, false, null, 0);
        }
    }

    /**
     * The menu height, 3 rows of 30 plus 6, puts menuTop at viewY/2 - 48. That matches
     * enterUpgradeSelect, so the cursor lines up with the buttons. Buttons appear only for stats
     * still below level 2. The affordable frame is the strip shifted 18 pixels, and the price tag
     * follows upgradeIndex.
     */
    private void drawUpgradeMenu(Graphics graphics) {
        if (state != 3) return;
        graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
        int rowHeight = 30;
        Game.getInstance().drawPanel(graphics, Constants.viewX / 2, Constants.viewY / 2, 112, rowHeight * 3 + 6, 3);
        int menuLeft = Constants.viewX / 2 - 56;
        int menuTop = Constants.viewY / 2 - (rowHeight * 3 + 6) / 2;
        int iconOffset = 4;
        for (int row = 0; row < 3; row++) {
            downIcon.drawClipped(graphics, menuLeft + iconOffset, menuTop + 7 + row * rowHeight - row * 11, 0, 0, menuLeft + iconOffset, menuTop + 7 + row * rowHeight, 21, 11);
        }
        drawBuildingStats(graphics, selected.stats, selected.powerLevel, selected.speedLevel, selected.radiusLevel, true, menuLeft + 5, menuTop + 20, 0, 0, rowHeight, true, upgradeIndex);
        int[] levels = {selected.powerLevel, selected.speedLevel, selected.radiusLevel};
        // Prices are read at the current level of each stat, meaning the cost of the next upgrade.
        int[] maxValues = {selected.stats.pricePowerTable[levels[0]], selected.stats.priceShootSpeedTable[levels[1]], selected.stats.priceRadiusTable[levels[2]]};
        int buttonX = 89;
        int buttonY = 9;
        for (int k = 0; k < 3; k++) {
            if (!upgradeEnabled[k]) continue;
            int affordable;
            if (money >= maxValues[k]) {
                affordable = 1;
            } else {
                affordable = 0;
            }
            graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
            graphics.setColor(0);
            graphics.fillRect(menuLeft + buttonX - 1, menuTop + buttonY + k * rowHeight - 1, 20, 20);
            graphics.setClip(menuLeft + buttonX, menuTop + buttonY + k * rowHeight, 18, 18);
            updateButton.drawImage(graphics, menuLeft + buttonX - affordable * 18, menuTop + buttonY + k * rowHeight, 0, 0);
        }
        if (upgradeEnabled[upgradeIndex]) {
            drawPriceTag(graphics, menuLeft + buttonX - 2, menuTop + buttonY - 12 + upgradeIndex * rowHeight, maxValues[upgradeIndex]);
        }
    }

    private void drawEmptyHud(Graphics graphics) {
    }

    /**
     * Order: messages, then the clock, so entities see this frame's gameTime. Next come the map,
     * the camera and the entities, which skip themselves while paused. Spawning and win/lose
     * checks follow, then the panel slides and state animations, and finally the cursor and
     * overlay menu.
     */
    public void tick() {
        if (!active) return;
        messageBox.update();
        updateTime();
        map.update();
        updateCamera();
        updateShimmer();
        updateTurrets();
        updateBase();
        updateCreeps();
        updateProjectiles();
        updateScroll();
        updateAnimTick();
        updateWaveLogic();
        updateTalkSlide();
        updateShop();
        updateStartSprite();
        updateWinAnim();
        updateWinText();
        updateLoseAnim();
        updateLoseText();
        if (flameSprite != null) flameSprite.tick();
        if (smokeSprite != null) smokeSprite.tick();
        if (arrowSprite != null) arrowSprite.tick();
        updateWinSprite();
        Cursor.getInstance().moveTowardTarget();
        BattleMenu.getInstance().update();
    }

    /**
     * Despite its name, this drives the state 11 pause sprite, returning to map mode without
     * resetting spawnClock once its last frame is reached.
     */
    private void updateWinSprite() {
        if (state != 11) return;
        pauseSprite.tick();
        if (pauseSprite.getFrame() >= pauseSprite.getFrameCount() - 1) {
            enterMapMode(false);
        }
    }

    /**
     * Runs only while this screen is current. The first tick sets the banner's flag. Later ticks
     * advance it, and on its last frame its resource is released and map mode begins with
     * spawnClock reset.
     */
    private void updateStartSprite() {
        if (state != 0 || Game.getInstance().currentScreen != this) return;
        if (!startSprite.isFinished()) {
            startSprite.setFlag(true);
        } else {
            startSprite.tick();
            if (startSprite.getFrame() >= startSprite.getFrameCount() - 1) {
                startSprite.getResource().release();
                startSprite = null;
                enterMapMode(true);
            }
        }
    }

    /**
     * When the win animation reaches its last frame, the looping win text follows; updateLoseAnim
     * does the same for the loss.
     */
    private void updateWinAnim() {
        if (state != 6) return;
        winSprite.tick();
        if (winSprite.getFrame() >= winSprite.getFrameCount() - 1) {
            showWinText();
        }
    }

    private void updateWinText() {
        if (state != 7) return;
        winSprite.tick();
    }

    private void updateLoseAnim() {
        if (state != 8) return;
        loseSprite.tick();
        if (loseSprite.getFrame() >= loseSprite.getFrameCount() - 1) {
            showLoseText();
        }
    }

    private void updateLoseText() {
        if (state != 9) return;
        loseSprite.tick();
    }

    /**
     * Slides the bubble toward the screen centre during a talk and back off to -64 otherwise;
     * handleTalkInput only accepts input once it is exactly centred.
     */
    private void updateTalkSlide() {
        if (state == 4) {
            talkX = GraphicsUtil.moveTowards(talkX, Constants.viewX / 2, 3);
        } else {
            talkX = GraphicsUtil.moveTowards(talkX, -64, 3);
        }
    }

    /**
     * In state 5 the panel slides up to y 151 and the portrait in from the right while the dialog
     * scrolls. When the dialog finishes after the base falls in episode 0 stage 0, progress is
     * saved and the scene switches to HudManager with argument 8. Otherwise the pause sprite plays
     * before map mode resumes. Outside state 5 the panel slides away, and once it is below the
     * screen the dialog and shop image are released.
     */
    private void updateShop() {
        if (state == 5) {
            panelY = GraphicsUtil.moveTowards(panelY, 151, 3);
            panelX = GraphicsUtil.moveTowards(panelX, Constants.viewX, 3);
            Dialog.getInstance().updateScroll();
            if (Dialog.getInstance().isFinished()) {
                if (campaign && episode == 0 && stage == 0 && base.health <= 0) {
                    Game.getInstance().saveProgress();
                    Vector vector = new Vector(1);
                    vector.addElement(new Integer(8));
                    Game.getInstance().setScene(HudManager.getInstance(), vector);
                    Dialog.getInstance().release(true);
                } else {
                    enterPauseState();
                }
            }
        } else {
            panelY = GraphicsUtil.moveTowards(panelY, Constants.viewY, 3);
            panelX = GraphicsUtil.moveTowards(panelX, Constants.viewX + 102, 3);
            if (panelY >= Constants.viewY) {
                Dialog.getInstance().release(true);
                if (shopImage != null) {
                    shopImage = CachedImage.unload(shopImage);
                }
            }
        }
    }

    /**
     * Starts the pause sprite from frame 0; updateWinSprite returns to map mode when it ends.
     */
    private void enterPauseState() {
        paused = true;
        state = 11;
        pauseSprite.setFrame(0);
    }

    /**
     * Spawns first, then checks the end of a campaign battle in map mode. subMode 0 wins when the
     * queue and the creep list are both empty, and subMode 1 when kills reach totalEnemies. A
     * fallen base starts the lose sequence, except in episode 0 stage 0, where updateStandardSpawn
     * opens talk 7 instead.
     */
    private void updateWaveLogic() {
        switch (subMode) {
            case 0: updateStandardSpawn(); break;
            case 1: updateInsaneSpawn(); break;
        }
        if (campaign && state == 1) {
            switch (subMode) {
                case 0:
                    if (spawnQueue.size() == 0 && creeps.size() == 0) startWinAnim();
                    break;
                case 1:
                    if (killCount >= totalEnemies) startWinAnim();
                    break;
            }
        }
        if (state == 1 && (!campaign || episode != 0 || stage != 0) && base.health <= 0) {
            startLoseAnim();
        }
    }

    /**
     * Runs in map mode after startDelay. While nothing has spawned, lastSpawnTime stays 0 and the
     * gap is held at startSpawnGap. The first creep therefore appears at gameTime 4000.
     */
    private void updateInsaneSpawn() {
        if (state != 1 || gameTime < startDelay) return;
        if (lastSpawnTime == 0L) {
            lastSpawnTime = gameTime;
            currentSpawnGap = startSpawnGap;
            lastSpawnTime = 0L;
        }
        int waveGap;
        // The creep level passed to Creep is derived. In a campaign it is episode*5 + stage +
        // 2*distanceRun. In endless play it is kills/4 + kills/8, so 20 kills give 5 + 2 = 7.
        if (campaign) {
            waveGap = episode * 5 + stage + Medal.distanceRun * 2;
        } else {
            waveGap = killCount / 4 + killCount / 8;
        }
        // One creep per elapsed gap, on a random side, while below totalEnemies or without limit.
        // New attacker types are checked after each spawn, against the count before it is
        // incremented.
        if (gameTime >= lastSpawnTime + currentSpawnGap && (spawnedCount < totalEnemies || totalEnemies == -1)) {
            int lane = GraphicsUtil.randomInRange(0, 3);
            int typeIdx = spawnTypes[GraphicsUtil.randomInRange(0, spawnTypes.length - 1)];
            creeps.addElement(new Creep(0, 0, Game.getInstance().attackerTypes[typeIdx], waveGap, spawnX(lane), spawnY(lane)));
            addSpawnType();
            lastSpawnTime = gameTime;
            spawnedCount++;
        }
        if (lastRampTime == 0L) {
            lastRampTime = gameTime;
        }
        // Every rampInterval the gap shrinks by rampStep and is clamped at minSpawnGap. From 4000,
        // 24 steps of 150 would give 400, so the clamp stops it at 500.
        if (currentSpawnGap > minSpawnGap && gameTime >= lastRampTime + rampInterval) {
            currentSpawnGap -= rampStep;
            if (currentSpawnGap < minSpawnGap) {
                currentSpawnGap = minSpawnGap;
            }
            lastRampTime = gameTime;
        }
    }

    /**
     * Each tick, in map mode only, every queued Wave spawns its due creeps. Then its scripted
     * builds, its talk and its start are checked, and a wave with all creeps out is dropped.
     */
    private void updateStandardSpawn() {
        if (state != 1) return;
        for (int i = 0; i < spawnQueue.size(); i++) {
            Wave wave = (Wave) spawnQueue.elementAt(i);
            wave.tick();
            // Scripted turrets are placed free once, buildTalkId milliseconds after the wave's
            // start; buildDone stops a repeat.
            if (wave.buildEntries != null && gameTime >= wave.startTime + wave.buildTalkId && !wave.buildDone) {
                for (int j = 0; j < wave.buildEntries.length; j++) {
                    int col = wave.buildEntries[j][1];
                    int row = wave.buildEntries[j][2];
                    placeTurret(Game.getInstance().buildingTypes[wave.buildEntries[j][0]], col, row, true);
                }
                wave.buildDone = true;
            }
            // buildPending is set after the talk opens so it fires only once.
            if (gameTime >= wave.startTime + wave.talkSecond && wave.talkFirst > 0 && !wave.buildPending) {
                startTalk((byte) wave.talkFirst);
                wave.buildPending = true;
            }
            if (wave.spawnCount == 0 && gameTime >= wave.startTime) {
                wave.trigger();
            }
            // spawnCount passes the creep count only after the last creep has been released.
            if (wave.spawnCount > wave.enemyIds.length) {
                spawnQueue.removeElement(wave);
                // In endless play each finished wave is replaced by a new one spawnInterval after
                // the last queued start, with the next index, so the queue keeps its length.
                // Campaign queues only shrink, which lets updateWaveLogic detect the win.
                if (!campaign) {
                final long nextStart;
                    Wave last = (Wave) spawnQueue.lastElement();
                    nextStart = last.startTime + spawnInterval;
                    final int waveIndex = last.index + 1;
                    // Same parsing and spawning as the Waves built in initSpawnQueue, keyed by the
                    // new wave's index.
                    spawnQueue.addElement(new Wave() {
                        {
                            screen = BattleScreen.this;
                            startTime = nextStart;
                            index = waveIndex;
                            spawnCount = 0;
                            Vector vector = new Vector();
                            int hasWave = 1;
                            String[] waveData;
                            if (campaign) {
                                waveData = Game.getInstance().config.getStringArray("e" + episode + ".l" + stage + ".wave" + waveIndex);
                            } else {
                                waveData = Game.getInstance().config.getStringArray("endless" + mapId + "." + screen.subModeNames[screen.subMode] + ".wave" + index);
                            }
                            if (waveData[0].equals("-1")) hasWave = 0;
                            int count;
                            if (hasWave != 0) {
                                enabledLanes = new boolean[4];
                                int k = 0;
                                for (int lane = 0; lane < enabledLanes.length; lane++) {
                                    if (waveData[k].equals("false")) {
                                        enabledLanes[lane] = false;
                                    } else {
                                        enabledLanes[lane] = true;
                                    }
                                    k++;
                                }
                                count = Integer.parseInt(waveData[k]);
                                if (count == 0) {
                                    count = screen.baseAttackerNum;
                                }
                                k++;
                                enemyLevel = Integer.parseInt(waveData[k]);
                                if (enemyLevel == 0) {
                                    if (campaign) {
                                        enemyLevel = episode * 5 + stage;
                                        enemyLevel += Medal.distanceRun * 2;
                                    } else {
                                        enemyLevel = index + index / 2;
                                    }
                                }
                                k++;
                                for (int m = k; m < waveData.length; m++) {
                                    vector.addElement(waveData[m]);
                                }
                            } else {
                                enabledLanes = new boolean[]{true, true, true, true};
                                count = screen.baseAttackerNum;
                                enemyLevel = index;
                                for (int j = 0; j < screen.attackerNames.length; j++) {
                                    if (screen.attackerWaves[j] > index) continue;
                                    vector.addElement(screen.attackerNames[j]);
                                }
                            }
                            int[] typeIds = new int[vector.size()];
                            for (int j = 0; j < Game.getInstance().attackerTypes.length; j++) {
                                for (int k = 0; k < typeIds.length; k++) {
                                    if (typeIds[k] != 0) continue;
                                    if (((String) vector.elementAt(k)).equals(Game.getInstance().attackerTypes[j].key)) {
                                        typeIds[k] = Game.getInstance().attackerTypes[j].level + 1;
                                    }
                                }
                            }
                            enemyIds = new int[count];
                            for (int j = 0; j < enemyIds.length; j++) {
                                int pick = GraphicsUtil.randomInRange(0, typeIds.length - 1);
                                enemyIds[j] = typeIds[pick] - 1;
                            }
                            int[] talk;
                            if (campaign) {
                                talk = Game.getInstance().config.getIntArray("e" + episode + ".l" + stage + ".wave" + index + "Talk");
                            } else {
                                talk = Game.getInstance().config.getIntArray("endless" + mapId + "." + screen.subModeNames[screen.subMode] + ".wave" + index + "Talk");
                            }
                            if (talk.length > 1) {
                                talkFirst = talk[0];
                                talkSecond = talk[1];
                            }
                            buildPending = false;
                            int[] build;
                            if (campaign) {
                                build = Game.getInstance().config.getIntArray("e" + episode + ".l" + stage + ".wave" + index + "Build");
                            } else {
                                build = Game.getInstance().config.getIntArray("endless" + mapId + "." + screen.subModeNames[screen.subMode] + ".wave" + index + "Build");
                            }
                            if (build.length > 1) {
                                buildTalkId = build[0];
                                buildEntries = new int[(build.length - 1) / 3][3];
                                int k = 1;
                                for (int row = 0; row < buildEntries.length; row++) {
                                    for (int col = 0; col < buildEntries[row].length; col++) {
                                        buildEntries[row][col] = build[k];
                                        k++;
                                    }
                                }
                                buildDone = false;
                            }
                        }

                        public void trigger() {
                            screen.spawnIndex++;
                            spawnCount = 1;
                            screen.explodeEffect.setFlag(true);
                            screen.explodeEffect.setFrame(0);
                        }

                        public void paint(Graphics graphics, int x, int y) {
                            if (spawnCount == 0 && x - 19 < 154) {
                                Game.getInstance().drawPanel(graphics, x, y, 25, 13, 0);
                                GraphicsUtil.drawNumber(graphics, screen.waveNumIcon.getImage(), index + 1, 0, x + 3, y + 3, -1, 1, 0, false, null, 2);
                                for (int j = 0; j < enemyIds.length; j++) {
                                    if (Game.getInstance().attackerTypes[enemyIds[j]].specialIndex > maxTier) {
                                        maxTier = Game.getInstance().attackerTypes[enemyIds[j]].specialIndex;
                                    }
                                }
                                graphics.setClip(x + 13, y + 2, 9, 9);
                                screen.waveTypeIcon.drawImage(graphics, x + 13 - (maxTier - 1) * 9, y + 2, 0);
                            } else if (screen.explodeEffect.isFinished()) {
                                graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
                                screen.explodeEffect.draw(graphics, x, y + 7);
                            }
                        }

                        public void tick() {
                            if (spawnCount > 0 && screen.explodeEffect.getFrame() < screen.explodeEffect.getFrameCount() - 1) {
                                screen.explodeEffect.tick();
                            } else if (screen.explodeEffect.getFrame() >= screen.explodeEffect.getFrameCount() - 1) {
                                screen.explodeEffect.setFlag(false);
                            }
                            if (spawnCount > 0 && spawnCount <= enemyIds.length && screen.gameTime >= startTime + (spawnCount - 1) * screen.waveInterval) {
                                int pick;
                                do {
                                    pick = GraphicsUtil.randomInRange(0, 3);
                                } while (!enabledLanes[pick]);
                                int spawnX = screen.spawnX(pick);
                                int spawnY = screen.spawnY(pick);
                                screen.creeps.addElement(new Creep(0, 0, Game.getInstance().attackerTypes[enemyIds[spawnCount - 1]], enemyLevel, spawnX, spawnY));
                                spawnCount++;
                            }
                        }
                    });
                }
            }
        }
        // In the first tutorial stage a fallen base opens talk 7 instead of the lose sequence. Its
        // dialog ends in updateShop, which saves and leaves the battle.
        if (campaign && episode == 0 && stage == 0 && base.health <= 0) {
            startTalk((byte) 7);
        }
    }

    /**
     * Counts from 0 to 111 and wraps, giving a 112-tick cycle.
     */
    private void updateAnimTick() {
        animTick++;
        if (animTick > 111) {
            animTick = 0;
        }
    }

    private void updateScroll() {
        bgScroll += 8;
        if (bgScroll >= map.mapPixelHeight) {
            bgScroll = 0;
        }
    }

    /**
     * Real elapsed time is always measured so lastTickTime stays current, but it is added to
     * gameTime only while unpaused. Time spent in menus is therefore never counted by wave
     * schedules.
     */
    private void updateTime() {
        long elapsed = System.currentTimeMillis() - lastTickTime;
        lastTickTime = System.currentTimeMillis();
        if (!paused) {
            gameTime += elapsed;
        }
    }

    /**
     * Ticks each projectile and removes those whose state reached 5; updateCreeps and
     * updateTurrets do the same for their lists.
     */
    private void updateProjectiles() {
        if (paused) return;
        for (int i = 0; i < projectiles.size(); i++) {
            AnimatedUnit projectile = (AnimatedUnit) projectiles.elementAt(i);
            projectile.tick();
            if (projectile.state == 5) {
                projectiles.removeElementAt(i);
                Object removed = null;
            }
        }
    }

    private void updateBase() {
        if (!paused) {
            base.tick();
        }
    }

    private void updateCreeps() {
        if (paused) return;
        for (int i = 0; i < creeps.size(); i++) {
            Creep creep = (Creep) creeps.elementAt(i);
            creep.tick();
            if (creep.state == 5) {
                creeps.removeElementAt(i);
                Object removed = null;
            }
        }
    }

    private void updateTurrets() {
        if (paused) return;
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo turret = (DefenderSilo) turrets.elementAt(i);
            turret.tick();
            if (turret.state == 5) {
                turrets.removeElementAt(i);
                Object removed = null;
            }
        }
    }

    /**
     * In the build menu, buyReady turns on only when the selected type is unlocked and has stayed
     * selected for over 1000 ms. Only then does its preview animation advance.
     */
    private void updateShimmer() {
        shimmerOffset += 2;
        if (shimmerOffset > 64 + shimmerRange) {
            shimmerOffset = -shimmerRange;
        }
        iconX = GraphicsUtil.moveTowards(iconX, iconTargetX, 2);
        switch (state) {
            case 2:
                if (Game.getInstance().unlockFlags.isBitSet(selectedIndex) && System.currentTimeMillis() - selectionTime > 1000L) {
                    buyReady = true;
                } else {
                    buyReady = false;
                }
                if (buyReady && turretAnims != null && turretAnims[selectedIndex] != null) {
                    turretAnims[selectedIndex].tick();
                }
                break;
        }
    }

    /**
     * Moves the arrow one 16-pixel tile step per axis each tick toward the cursor tile. The camera
     * follows by the same step when the arrow comes within 32 pixels of the right or bottom edge,
     * or within 16 of the left or top edge. It never goes beyond the map bounds. With a 160-pixel
     * view at cameraX 0, reaching x 144 scrolls the camera to 16.
     */
    private void updateCamera() {
        targetX = cursorCol * 16;
        targetY = cursorRow * 16;
        int step = 16;
        if (scrollX < targetX) {
            scrollX += step;
            if (map.cameraX < map.mapPixelWidth - map.viewWidth && scrollX - map.cameraX > map.viewWidth - 32) {
                map.cameraX += step;
                map.spx += step;
            }
        }
        if (scrollX > targetX) {
            scrollX -= step;
            if (map.cameraX > 0 && scrollX - map.cameraX < 16) {
                map.cameraX -= step;
                map.spx -= step;
            }
        }
        if (scrollY < targetY) {
            scrollY += step;
            if (map.cameraY < map.mapPixelHeight - map.viewHeight && scrollY - map.cameraY > map.viewHeight - 32) {
                map.cameraY += step;
                map.spy += step;
            }
        }
        if (scrollY > targetY) {
            scrollY -= step;
            if (map.cameraY > 0 && scrollY - map.cameraY < 16) {
                map.cameraY -= step;
                map.spy -= step;
            }
        }
    }

    /**
     * States 0, 6, 8 and 11 have no handler, so input is ignored during the start banner, end
     * animations and pause sprite.
     */
    public void handleTouch(BitFlags keys) {
        switch (state) {
            case 1: handleMapInput(keys); break;
            case 2: handleBuildInput(keys); break;
            case 3: handleUpgradeInput(keys); break;
            case 4: handleTalkInput(keys); break;
            case 5: handleShopInput(keys); break;
            case 7: handleWinInput(keys); break;
            case 9: handleEndInput(keys); break;
            case 10: handleOverlayInput(keys); break;
        }
    }

    /**
     * Bit 2 (the same bit that confirms builds and upgrades) leaves the win screen. In a campaign
     * it saves progress and passes the stage's winTalk on to HudManager when one is set. Medal
     * statistics are updated before the scene changes.
     */
    private void handleWinInput(BitFlags keys) {
        if (!keys.isBitSet(2)) return;
        Vector vector = null;
        if (campaign) {
            Game.getInstance().saveProgress();
            int winTalk = Game.getInstance().config.getInt("e" + episode + ".l" + stage + ".winTalk");
            if (winTalk != -1) {
                vector = new Vector();
                vector.addElement(new Integer(winTalk));
            }
        }
        updateStats();
        Game.getInstance().setScene(HudManager.getInstance(), vector);
    }

    public void saveOnExit() {
        recordBestScore();
    }

    /**
     * Updates Medal counters for the finished battle. A full-health base and a base at or below 5
     * percent of its life (10 of 200) each raise their own counter. Further counters cover episode
     * 2 stage 4, a battle with no turrets, all turrets fully upgraded, and no turret upgraded at
     * all. With no turrets, both loops find nothing, so the last two counters are raised as well.
     */
    private void updateStats() {
        if (base.health == base.stats.life) {
            Medal.coinsCollected++;
        } else if (base.health <= base.stats.life * 5 / 100) {
            Medal.jumps++;
        }
        if (episode == 2 && stage == 4) {
            Medal.distanceRun++;
        }
        if (turrets.size() == 0) {
            Medal.itemsUsed++;
        }
        int maxed = 1;
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
            if (silo == null) continue;
            if (silo.powerLevel < 2) {
                maxed = 0;
                break;
            }
            if (silo.radiusLevel < 2) {
                maxed = 0;
                break;
            }
            if (silo.speedLevel < 2) {
                maxed = 0;
                break;
            }
        }
        if (maxed != 0) {
            Medal.levelsCleared++;
        }
        int untouched = 1;
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
            if (silo == null) continue;
            if (silo.powerLevel > 0) {
                untouched = 0;
                break;
            }
            if (silo.radiusLevel > 0) {
                untouched = 0;
                break;
            }
            if (silo.speedLevel > 0) {
                untouched = 0;
                break;
            }
        }
        if (untouched != 0) {
            Medal.deaths++;
        }
    }

    /**
     * Only endless battles record a best score per map and sub-mode. subMode 0 uses the index of
     * the first wave still queued, and subMode 1 the kill count. Each is kept only when it beats
     * the stored value.
     */
    public void recordBestScore() {
        if (campaign) return;
        if (subMode == 0) {
            Wave first = (Wave) spawnQueue.firstElement();
            if (first != null) {
                int waveNo = first.index;
                if (waveNo > Medal.counters[mapId][subMode]) {
                    Medal.counters[mapId][subMode] = waveNo;
                }
            }
        } else if (subMode == 1 && killCount > Medal.counters[mapId][subMode]) {
            Medal.counters[mapId][subMode] = killCount;
        }
    }

    /**
     * Records the endless best score and raises bossesDefeated when the battle lasted under 60000
     * ms of unpaused game time.
     */
    private void recordFastWin() {
        recordBestScore();
        if (gameTime < 60000L) {
            Medal.bossesDefeated++;
        }
    }

    /**
     * On the lose text, bit 2 records the scores and returns to HudManager without arguments.
     */
    private void handleEndInput(BitFlags keys) {
        if (!keys.isBitSet(2)) return;
        recordFastWin();
        Game.getInstance().setScene(HudManager.getInstance(), null);
    }

    private void handleOverlayInput(BitFlags keys) {
        BattleMenu.getInstance().handleKey(keys);
    }

    private void handleTalkInput(BitFlags keys) {
        if (talkX == Constants.viewX / 2 && keys.isBitSet(2)) {
            openPanel((byte) talkType);
        }
    }

    private void handleShopInput(BitFlags keys) {
        Dialog.getInstance().handleInput(keys, 4, 2);
    }

    /**
     * A tile is rejected when it lies inside the base's area, as tested by Collision.inRect with
     * half sizes in tiles. It is also rejected when its tile in layer 0 is inactive or the terrain
     * has a spot there. With span 1 only the tile itself is checked.
     */
    private boolean canPlaceAt(int x, int y) {
        boolean ok = true;
        int baseHalfW = base.stats.halfWidth / 16;
        if (Collision.inRect(x, y, base.col, base.row, baseHalfW, base.stats.halfHeight / 16)) {
            ok = false;
        }
        int span = 1;
        for (int dx = 0; dx < span; dx++) {
            for (int dy = 0; dy < span; dy++) {
                if (!map.tiles[map.tileAt(0, x * span + dx, y * span + dy)].isActive()) {
                    ok = false;
                    break;
                }
                if (terrain.hasSpotAt(mapId, x * span + dx, y * span + dy)) {
                    ok = false;
                    break;
                }
            }
        }
        return ok;
    }

    /**
     * Bits 3 and 4 cycle through the building types with wraparound, so with four types stepping
     * back from 0 gives 3. Bit 1 closes the menu. Bit 2 buys at the cursor tile when the type is
     * unlocked and affordable, and otherwise only logs a message. Moving restarts the 1000 ms
     * delay and rewinds the preview animation.
     */
    private void handleBuildInput(BitFlags keys) {
        int moved = 0;
        if (keys.isBitSet(3)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = Game.getInstance().buildingTypes.length - 1;
            }
            moved = 1;
        } else if (keys.isBitSet(4)) {
            selectedIndex++;
            if (selectedIndex >= Game.getInstance().buildingTypes.length) {
                selectedIndex = 0;
            }
            moved = 1;
        } else if (keys.isBitSet(1)) {
            iconTargetX = Constants.viewX;
            Cursor.getInstance().resetTarget();
            buyReady = false;
            enterMapMode(false);
        } else if (keys.isBitSet(2)) {
            int affordable = 1;
            if (!Game.getInstance().unlockFlags.isBitSet(selectedIndex)) {
                affordable = 0;
                messageBox.addText(Game.getInstance().config.getString("log.locked"));
            } else if (money < Game.getInstance().buildingTypes[selectedIndex].finalPrice) {
                affordable = 0;
                messageBox.addText(Game.getInstance().config.getString("log.noMoney"));
            }
            if (affordable != 0) {
                placeTurret(Game.getInstance().buildingTypes[selectedIndex], cursorCol, cursorRow, false);
                iconTargetX = Constants.viewX;
                Cursor.getInstance().resetTarget();
                buyReady = false;
                enterMapMode(false);
            }
        }
        if (moved != 0) {
            selectionTime = System.currentTimeMillis();
            Cursor.getInstance().setTarget(iconTargetX + 10, iconBaseY + 13 + selectedIndex * 21);
            if (turretAnims != null && turretAnims[selectedIndex] != null) {
                turretAnims[selectedIndex].reset();
            }
        }
    }

    /**
     * Bits 3 and 4 cycle the three rows with wraparound and move the cursor 30 pixels per row. Bit
     * 1 returns to the map. Bit 2 calls upgrade on the selected turret and re-evaluates which
     * stats can still go up.
     */
    private void handleUpgradeInput(BitFlags keys) {
        int rowHeight = 30;
        if (keys.isBitSet(3)) {
            upgradeIndex--;
            if (upgradeIndex < 0) {
                upgradeIndex = 2;
            }
            Cursor.getInstance().setTarget(upgradeMenuX, upgradeMenuY + upgradeIndex * rowHeight);
        } else if (keys.isBitSet(4)) {
            upgradeIndex++;
            if (upgradeIndex > 2) {
                upgradeIndex = 0;
            }
            Cursor.getInstance().setTarget(upgradeMenuX, upgradeMenuY + upgradeIndex * rowHeight);
        } else if (keys.isBitSet(1)) {
            Cursor.getInstance().resetTarget();
            enterMapMode(false);
        } else if (keys.isBitSet(2)) {
            selected.upgrade(upgradeIndex);
            updateUpgradeFlags();
        }
    }

    /**
     * Linear search; returns the first turret whose tile matches, or null.
     */
    private DefenderSilo findTurretAt(int x, int y) {
        for (int i = 0; i < turrets.size(); i++) {
            DefenderSilo silo = (DefenderSilo) turrets.elementAt(i);
            if (x == silo.col && y == silo.row) {
                return silo;
            }
        }
        return null;
    }

    /**
     * Paid placement is charged first and always adds a turret. Free placement, used by scripted
     * wave builds, returns null when findTurretAt already finds a turret on that tile. The new
     * turret's first constructor argument is the list size before it is added.
     */
    public DefenderSilo placeTurret(UnitConfig unit, int col, int row, boolean free) {
        if (!free) {
            money -= unit.finalPrice;
        }
        DefenderSilo silo;
        if (free && (!free || findTurretAt(col, row) != null)) {
            return null;
        }
        silo = new DefenderSilo(turrets.size(), 0, unit, col, row);
        turrets.addElement(silo);
        return silo;
    }

    /**
     * Bits 3/4 move the cursor up and down and 5/6 left and right, each within the map's tile
     * bounds. Bit 2 opens the upgrade menu for a selected turret, unless it is in state 0 or 6,
     * which logs why. On an empty tile it opens the build menu if the tile is buildable. Bit 1
     * opens the overlay menu. After a move, the selection and upgrade flags are refreshed.
     */
    private void handleMapInput(BitFlags keys) {
        int moved = 0;
        if (keys.isBitSet(3)) {
            if (cursorRow > 0) {
                cursorRow--;
                moved = 1;
            }
        } else if (keys.isBitSet(4)) {
            if (cursorRow < map.mapPixelHeight / 16 - 1) {
                cursorRow++;
                moved = 1;
            }
        } else if (keys.isBitSet(5)) {
            if (cursorCol > 0) {
                cursorCol--;
                moved = 1;
            }
        } else if (keys.isBitSet(6)) {
            if (cursorCol < map.mapPixelWidth / 16 - 1) {
                cursorCol++;
                moved = 1;
            }
        } else if (keys.isBitSet(2)) {
            if (selected != null) {
                int allowed = 1;
                if (selected.state == 0) {
                    allowed = 0;
                    messageBox.addText(Game.getInstance().config.getString("log.building"));
                }
                if (selected.state == 6) {
                    allowed = 0;
                    messageBox.addText(Game.getInstance().config.getString("log.updating"));
                }
                if (allowed != 0) {
                    enterUpgradeSelect();
                }
            } else if (canPlaceAt(cursorCol, cursorRow)) {
                enterBuildSelect();
            } else {
                messageBox.addText(Game.getInstance().config.getString("log.noBuild"));
            }
        } else if (keys.isBitSet(1)) {
            enterOverlay();
        }
        if (moved != 0) {
            selected = findTurretAt(cursorCol, cursorRow);
            updateUpgradeFlags();
        }
    }

    public void handleRelease(BitFlags keys) {
    }

    /**
     * Frees the battle's resources. It releases every creep, turret and projectile animation
     * before emptying and nulling their lists. It also releases the base animation and any preview
     * animations, and unloads shared resources and the build icons. Then it stops the music and
     * clears the campaign fields and visibility, so the singleton is ready for the next updateAll.
     */
    public void reset() {
        map.clear();
        selected = null;
        if (tempSprite != null) {
            tempSprite.getResource().release();
            tempSprite = null;
        }
        for (int i = 0; i < creeps.size(); i++) {
            Entity entity = (Entity) creeps.elementAt(i);
            if (entity.mainAnim != null) {
                entity.mainAnim.release();
                entity.mainAnim = null;
            }
        }
        creeps.removeAllElements();
        creeps = null;
        for (int i = 0; i < turrets.size(); i++) {
            Entity entity = (Entity) turrets.elementAt(i);
            if (entity.mainAnim != null) {
                entity.mainAnim.release();
                entity.mainAnim = null;
            }
        }
        turrets.removeAllElements();
        turrets = null;
        for (int i = 0; i < projectiles.size(); i++) {
            Entity entity = (Entity) projectiles.elementAt(i);
            if (entity.mainAnim != null) {
                entity.mainAnim.release();
                entity.mainAnim = null;
            }
        }
        projectiles.removeAllElements();
        projectiles = null;
        base.mainAnim.release();
        if (turretAnims != null) {
            for (int i = 0; i < turretAnims.length; i++) {
                if (turretAnims[i] != null) {
                    if (turretAnims[i].mainAnim != null) {
                        turretAnims[i].mainAnim.release();
                        turretAnims[i].mainAnim = null;
                    }
                    turretAnims[i] = null;
                }
            }
        }
        turretAnims = null;
        Game.getInstance().releaseResources();
        buildIcons = CachedImage.unload(buildIcons);
        AnimatedSprite.clearCache();
        stop();
        campaign = false;
        episode = 0;
        stage = 0;
        visible = false;
    }


    /**
     * Implemented elsewhere and registered in Game.battleListeners; notifyListeners calls it from
     * updateAll.
     */
    public interface Listener {
        void onBattleStart();
    }

    // One scheduled wave of the standard mode; the data is filled in by the subclasses built in the spawn queue
    private static class Wave {
        /**
         * Level passed to every Creep this wave spawns.
         */
        public int enemyLevel;
        /**
         * Game time at which the wave starts, in the same milliseconds as gameTime.
         */
        public long startTime;
        /**
         * Attacker type index for each creep, in spawn order.
         */
        public int[] enemyIds;
        /**
         * 0 while waiting, then the 1-based number of the next creep to release; enemyIds.length +
         * 1 marks the wave as finished.
         */
        public int spawnCount;
        /**
         * One flag per spawn side in spawnX/spawnY order; at least one must be true for the lane
         * draw to end.
         */
        public boolean[] enabledLanes;
        /**
         * Highest specialIndex among the wave's creeps, raised while painting and used to pick the
         * wave's type icon.
         */
        public int maxTier;
        /**
         * talkFirst is the talk type, and talkSecond the delay after startTime before it opens;
         * buildPending records that it already opened.
         */
        public int talkFirst;
        public int talkSecond;
        public boolean buildPending;
        /**
         * Scripted free turrets as (building type, column, row) rows, placed buildTalkId
         * milliseconds after startTime; buildDone marks them placed.
         */
        public int[][] buildEntries;
        public int buildTalkId;
        public boolean buildDone;
        /**
         * Owning screen, set in the anonymous initialisers so the overrides can reach its lists,
         * timings and images.
         */
        public BattleScreen screen;
        /**
         * Zero-based wave number, shown on the progress strip as index + 1 and recorded as the
         * endless best score.
         */
        public int index;

        public void trigger() {
        }

        public void paint(Graphics graphics, int x, int y) {
        }

        public void tick() {
        }
    }
}
