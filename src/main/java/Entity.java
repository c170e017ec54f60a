/*
 * Shared state and per-tick logic for units on the battle map: bases, silos, creeps and the
 * minions they spawn. The constructor picks a movement controller from unitMove and an attack
 * strategy from unitDamage, then builds the explosion parts and the first batch of minions. tick
 * runs everything in a fixed order: death check, explosion playback, the subclass update, target
 * geometry and facing, then movement, minion refills, reloading and firing, regeneration, buffs
 * and lateUpdate. The integer state links these steps: 1 is the only state that fires or refills
 * minions, 4 is dying, 5 is done exploding, 6 waits out an upgrade and 7 skips movement and
 * combat.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Entity {
    // ===== Core properties =====
    public int health;
    public UnitConfig stats;
    /**
     * Indexes into the config's per-level tables, each raised by upgrade from 0 to at most 2.
     */
    public int powerLevel, radiusLevel, speedLevel;
    public boolean upgradeLocked;
    public Mover controller;
    public Controller attackStrategy;
    public Entity target;
    /**
     * Recomputed each tick by updateTarget while a target is set; isInRange and the directionIndex
     * methods read them.
     */
    public int distanceToTarget, angleToTarget;
    /**
     * Signed target minus own pixel position; the signs pick the quadrant in the directionIndex
     * methods.
     */
    public int targetDx, targetDy;
    public Entity leader;
    public int index;
    /**
     * Slots sized to subShootCount; a slot is emptied when its minion is fired and refilled by
     * spawnMinions.
     */
    public Entity[] minions;
    public int tileX, tileY;
    public int frame;
    public Animation mainAnim, overlay;
    /**
     * Explosion animations played after death; each slot is nulled once its animation reaches its
     * last frame.
     */
    public Animation[] parts;
    /**
     * Per part: the sequence passed to seekTo, the random pixel offset from the unit, and the
     * milliseconds after death before it starts.
     */
    public int[] partSpeed, partOffsetX, partOffsetY, partDelay;
    /**
     * spawnStartTime is the death time used by partDelay; chargeTimeLeft counts the reload down in
     * game milliseconds from the last lastChargeUpdate.
     */
    public long spawnStartTime, chargeTimeLeft, lastChargeUpdate;
    /**
     * fireRate is volleys per minute, so one reload lasts 60000 / fireRate ms; attackDelay is the
     * gap between shots in a volley.
     */
    public int fireRate, attackDelay;
    private boolean charging;
    /**
     * Counts the shots fired in the current volley, compared with subShootCount.
     */
    private int minionIndex;
    private long lastMinionTime;
    /**
     * Stays 0 after construction until an upgrade wait ends, so a fresh unit neither fires nor
     * refills minions before its first upgrade.
     */
    public int state;
    public boolean paused;
    /**
     * Wall-clock timer and period for animateIdle, which cycles frame only while paused.
     */
    public long frameTimer, frameDelay = 1000;
    public boolean initialized, readyToSpawn;
    /**
     * Set whenever the facing changes and cleared 200 ms later; while set, no new volley can
     * start.
     */
    private boolean directionChanged;
    private long directionChangedTime;
    private long stateStartTime, lastRegenTime;
    /**
     * Six buff slots, with at most one buff per buffType.
     */
    public Buff[] effects = new Buff[6];

    // ===== Constructor =====
    public Entity(int index, int offsetX, int offsetY, int tx, int ty, UnitConfig stats) {
        // Skill modifications
        if (this instanceof DefenderSilo && stats.level == 4 && Game.getInstance().skills[20].level > 0) {
            // Changing unitDamage here, before the attack switch below, is what gives a level-4
            // silo with skill 20 the AreaDamage strategy and skill 20's radius.
            stats.unitDamage = 1;
            stats.explodeRadius = Game.getInstance().skills[20].eff0Value;
        }
        // Controller
        switch (stats.unitMove) {
            // Any unitMove other than 1, 2 or 3 gets IdleState.
            case 1: controller = new Follower(this); break;
            case 2: controller = new Walker(this); break;
            case 3: controller = new UnitMover(this); break;
            default: controller = new IdleState(this); break;
        }
        // Attack type
        switch (stats.unitDamage) {
            // Only unitDamage 1 gets AreaDamage; 0 and every other value get ProgressBinder.
            case 0: attackStrategy = new ProgressBinder(this); break;
            case 1: attackStrategy = new AreaDamage(this); break;
            default: attackStrategy = new ProgressBinder(this); break;
        }
        // The controller owns the unit's pixel position; drawing, range, distance and on-screen
        // tests all read controller.offsetX/offsetY.
        controller.offsetX = offsetX;
        controller.offsetY = offsetY;
        this.tileX = tx;
        this.tileY = ty;
        this.index = index;
        // Uses the stats parameter because this.stats is assigned two lines later; speedLevel is
        // still 0 here.
        fireRate = stats.shootData[speedLevel];
        attackDelay = stats.subShootSpeed;
        this.stats = stats;
        health = stats.life;
        // A virtual call made before subclass constructor bodies run; Base overrides it with an
        // empty body, so bases get no shadow overlay.
        initOverlay();
        initParts();
        // True makes each spawned minion's animation inactive; the later refills from
        // updateMinionSpawn pass false.
        spawnMinions(true);
        initialized = true;
    }

    // ===== Animation initialization =====
    private void initParts() {
        // Allocates explodeCount parts; with a count of 0 the unit goes from state 4 to 5 on the
        // tick it dies.
        parts = new Animation[stats.explodeCount];
        partSpeed = new int[stats.explodeCount];
        partOffsetX = new int[stats.explodeCount];
        partOffsetY = new int[stats.explodeCount];
        partDelay = new int[stats.explodeCount];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Animation(BattleScreen.getInstance().explodeSprite.getResource(), false);
            parts[i].getResource().setActive(false);
            partSpeed[i] = GraphicsUtil.randomInRange(0, 3);
            // Part 0 sits on the unit with no delay, so the explosion always starts at the centre
            // the moment it dies.
            if (i == 0) {
                partOffsetX[i] = 0;
                partOffsetY[i] = 0;
            } else {
                partOffsetX[i] = GraphicsUtil.randomInRange(-15, 15);
                partOffsetY[i] = GraphicsUtil.randomInRange(-15, 15);
            }
            // Other parts get random offsets from randomInRange(-15, 15) and delays from
            // randomInRange(0, 400), staggering the blast.
            partDelay[i] = i == 0 ? 0 : GraphicsUtil.randomInRange(0, 400);
        }
    }

    /**
     * Clearing chargeTimeLeft matters because the reload bar and the upgrade bar share the same
     * row in drawStatusBars.
     */
    private void startUpgradeWait() {
        state = 6;
        stateStartTime = BattleScreen.getInstance().gameTime;
        chargeTimeLeft = 0;
    }

    /**
     * The shadow overlay is optional; every use checks overlay for null.
     */
    public void initOverlay() {
        if (stats.getShadowSprite() != null)
            overlay = new Animation(stats.getShadowSprite().getResource(), false);
        if (overlay != null) overlay.setFlag(false);
    }

    public abstract void update();

    public void die() {
        // Forcing health to exactly 0 is required by updatePartSpawns, which only starts parts
        // when health == 0.
        state = 4;
        health = 0;
        spawnStartTime = BattleScreen.getInstance().gameTime;
        // Minions still alive die with their owner, each starting its own explosion.
        if (minions != null)
            for (int i = 0; i < minions.length; i++)
                if (minions[i] != null && minions[i].health > 0)
                    minions[i].die();
        if (this instanceof Creep) {
            BattleScreen.getInstance().killCount++;
            // The reward percentage is 100, or 100 plus skill 2's eff0Value: recycleValue 30 with
            // eff0Value 20 gives 30 * 120 / 100 = 36 money.
            int bonus = 100;
            if (Game.getInstance().skills[2].level > 0) bonus = 100 + Game.getInstance().skills[2].eff0Value;
            BattleScreen.getInstance().money += stats.recycleValue * bonus / 100;
            Game.getInstance().coins++;
            Medal.enemiesKilled++;
        }
    }

    /**
     * Dead units ignore further hits. Health may go below zero here; the death itself happens on
     * the next tick through checkDeath.
     */
    public void takeDamage(int dmg, boolean r, Entity source) {
        if (health <= 0) return;
        // A level-2 creep hit by a silo of level 0 or 1 takes double damage.
        if (this instanceof Creep && source instanceof DefenderSilo && stats.level == 2
                && (source.stats.level == 0 || source.stats.level == 1)) dmg *= 2;
        health -= dmg;
        // Level-5 silos always try to apply buff type 1 with value 50; addEffect rejects it while
        // one of that type is active.
        if (source instanceof DefenderSilo && source.stats.level == 5)
            addEffect(new Buff(1, 50, source, this));
        if (source instanceof DefenderSilo && source.stats.level == 0) {
            // Skill 8 adds a chance, a roll from randomInRange(0, 99) below eff0Value, of a type-1
            // buff valued eff1Value.
            if (Game.getInstance().skills[8].level > 0 && GraphicsUtil.randomInRange(0, 99) < Game.getInstance().skills[8].eff0Value)
                addEffect(new Buff(1, Game.getInstance().skills[8].eff1Value, source, this));
        }
        if (source instanceof DefenderSilo && source.stats.level == 2) {
            if (Game.getInstance().skills[14].level > 0)
                addEffect(new Buff(2, Game.getInstance().skills[14].eff0Value, source, this));
        }
        if (source instanceof DefenderSilo && source.stats.level == 3) {
            // Skill 17 subtracts the already-doubled dmg a second time, so a level-3 silo's lucky
            // hit removes 2 * dmg.
            if (Game.getInstance().skills[17].level > 0 && GraphicsUtil.randomInRange(0, 99) < Game.getInstance().skills[17].eff0Value)
                health -= dmg;
        }
        if (source instanceof DefenderSilo && source.stats.level == 5) {
            // A level-5 silo can apply both type 1 above and type 3 here in the same hit, since
            // they differ in type.
            if (Game.getInstance().skills[23].level > 0 && GraphicsUtil.randomInRange(0, 99) < Game.getInstance().skills[23].eff0Value)
                addEffect(new Buff(3, Game.getInstance().skills[23].eff0Value, source, this));
        }
    }

    public void drawStatusBars(Graphics g) {
        // Screen position of the unit: battle offset plus pixel position minus camera.
        int bx = BattleScreen.getInstance().offsetX + controller.offsetX - BattleScreen.getInstance().map.cameraX;
        int by = BattleScreen.getInstance().offsetY + controller.offsetY - BattleScreen.getInstance().map.cameraY;
        // The health bar is lifeMin pixels wide, drawn lifeMax pixels below the unit, and only
        // while damaged and alive.
        if (health < stats.life && health > 0) {
            g.setClip(0, 0, Constants.viewX, Constants.viewY);
            g.setColor(0x000000);
            g.fillRect(bx - stats.lifeMin / 2 - 1, by + stats.lifeMax - 1, stats.lifeMin + 2, 4);
            g.setColor(0x006500);
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax, stats.lifeMin, 2);
            g.setColor(0x00FF00);
            // Fill width is health * lifeMin / life: health 50 of 200 with lifeMin 20 gives 5
            // pixels.
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax, health * stats.lifeMin / stats.life, 2);
            g.setColor(0x69FF69);
            g.drawLine(bx - stats.lifeMin / 2 + health * stats.lifeMin / stats.life, by + stats.lifeMax,
                    bx - stats.lifeMin / 2 + health * stats.lifeMin / stats.life, by + stats.lifeMax + 1);
        }
        // The reload bar shrinks as the countdown runs out, measured against one full reload of
        // 60000 / shootData[speedLevel] ms.
        if (chargeTimeLeft > 0) {
            g.setClip(0, 0, Constants.viewX, Constants.viewY);
            g.setColor(0x000000);
            g.fillRect(bx - stats.lifeMin / 2 - 1, by + stats.lifeMax + 2, stats.lifeMin + 2, 3);
            g.setColor(0x424030);
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax + 3, stats.lifeMin, 1);
            g.setColor(0x97947E);
            // shootData 30 gives a 2000 ms reload; 500 ms left with lifeMin 20 draws 500 * 20 /
            // 2000 = 5 pixels.
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax + 3,
                    (int) chargeTimeLeft * stats.lifeMin / (60000 / stats.shootData[speedLevel]), 1);
            g.setColor(0xffffff);
            g.drawLine((int) (bx - stats.lifeMin / 2 + chargeTimeLeft * stats.lifeMin / (60000 / stats.shootData[speedLevel])),
                    by + stats.lifeMax + 3,
                    (int) (bx - stats.lifeMin / 2 + chargeTimeLeft * stats.lifeMin / (60000 / stats.shootData[speedLevel])),
                    by + stats.lifeMax + 3);
        }
        // The upgrade bar grows with elapsed / finalUpdateTime; updateRecovery leaves state 6 once
        // elapsed reaches finalUpdateTime.
        if (state == 6) {
            g.setClip(0, 0, Constants.viewX, Constants.viewY);
            g.setColor(0x000000);
            g.fillRect(bx - stats.lifeMin / 2 - 1, by + stats.lifeMax + 2, stats.lifeMin + 2, 3);
            g.setColor(0x62006F);
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax + 3, stats.lifeMin, 1);
            long elapsed = BattleScreen.getInstance().gameTime - stateStartTime;
            long duration = stats.finalUpdateTime;
            g.setColor(0xB031DC);
            g.fillRect(bx - stats.lifeMin / 2, by + stats.lifeMax + 3, (int) (elapsed * stats.lifeMin / duration), 1);
            g.setColor(0xffffff);
            g.drawLine(
                    (int) (bx - stats.lifeMin / 2 + elapsed * stats.lifeMin / duration),
                    by + stats.lifeMax + 3,
                    (int) (bx - stats.lifeMin / 2 + elapsed * stats.lifeMin / duration),
                    by + stats.lifeMax + 3);
        }
    }

    /**
     * Parts are placed at the unit's pixel position plus their random offsets.
     */
    public void drawParts(Graphics g) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null)
                parts[i].draw(g,
                        BattleScreen.getInstance().offsetX + controller.offsetX + partOffsetX[i] - BattleScreen.getInstance().map.cameraX,
                        BattleScreen.getInstance().offsetY + controller.offsetY + partOffsetY[i] - BattleScreen.getInstance().map.cameraY);
        }
    }

    public void drawOverlay(Graphics g) {
        // Uses tileX/tileY plus the config's shadow offsets rather than the controller position,
        // and hides the shadow while dying or after the explosion.
        if (state != 4 && state != 5 && overlay != null && initialized && isOnScreen() && overlay.isFinished()) {
            g.setClip(0, 0, Constants.viewX, Constants.viewY);
            overlay.draw(g,
                    BattleScreen.getInstance().offsetX + tileX - BattleScreen.getInstance().map.cameraX + stats.shadowWidth,
                    BattleScreen.getInstance().offsetY + tileY - BattleScreen.getInstance().map.cameraY + stats.shadowHeight);
        }
    }

    public boolean isOnScreen() {
        // The test area extends 48 pixels beyond the view on each side: cameraX 100 and viewWidth
        // 240 give a rectangle from x 52, 336 wide.
        return Collision.inRect(controller.offsetX, controller.offsetY,
                BattleScreen.getInstance().map.cameraX - 48,
                BattleScreen.getInstance().map.cameraY - 48,
                BattleScreen.getInstance().map.viewWidth + 96,
                BattleScreen.getInstance().map.viewHeight + 96);
    }

    private void updatePartSpawns() {
        // Runs only in state 4; each part ticks while active, starts once its delay has passed
        // since death, and is dropped after its last frame.
        if (state == 4) {
            boolean allDone = true;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    if (parts[i].getResource().isActive()) parts[i].tick();
                    if (health == 0 && spawnStartTime != 0
                            && BattleScreen.getInstance().gameTime - spawnStartTime >= partDelay[i]
                            && !parts[i].getResource().isActive()) {
                        parts[i].getResource().setActive(true);
                        parts[i].seekTo(partSpeed[i]);
                    }
                    if (parts[i].getResource().isActive() && parts[i].getFrame() >= parts[i].getLength() - 1) {
                        parts[i].getResource().stop();
                        parts[i] = null;
                    }
                    // Set for every part present at the start of the pass, even one just nulled,
                    // so state 5 comes one tick after the last part ends.
                    allDone = false;
                }
            }
            if (allDone) state = 5;
        }
    }

    private void checkDeath() {
        // States 4 and 5 are excluded so die runs only once per unit.
        if (state != 4 && state != 5 && health <= 0) {
            die();
            return;
        }
    }

    public void tick() {
        if (!paused) {
            // Death is checked before updatePartSpawns so the explosion begins on the same tick
            // that health reaches zero.
            checkDeath();
            updatePartSpawns();
            update();
            updateTarget();
            updateDirection();
            if (overlay != null) overlay.tick();
            // State 7 skips movement, minion refills, firing, upgrade recovery and regeneration,
            // while buffs still update.
            if (state != 7) {
                controller.begin();
                controller.step();
                updateMinionSpawn();
                updateCharging();
                updateRecovery();
                regenerate();
            }
            updateEffects();
        } else {
            // A paused unit only cycles its facing frame; the directionChanged timeout and
            // lateUpdate still run below.
            animateIdle();
        }
        if (directionChanged && BattleScreen.getInstance().gameTime - directionChangedTime >= 200)
            directionChanged = false;
        lateUpdate();
    }

    private void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].update();
                // Freeing the slot lets a buff of the same type be added again.
                if (effects[i].finished) effects[i] = null;
            }
        }
    }

    /**
     * lastRegenTime is the regeneration timer. Base and silos with skill 4 heal
     * themselves. A level 7 creep heals nearby creeps, but only while it is itself damaged.
     */
    private void regenerate() {
        boolean regen = false;
        int mode = 0;
        // Mode 0 heals the unit itself (bases and silos with skill 4); mode 1 heals creeps around
        // a damaged level-7 creep.
        if ((this instanceof Base || this instanceof DefenderSilo) && health < stats.life
                && Game.getInstance().skills[4].level > 0) {
            regen = true;
            mode = 0;
        } else if (this instanceof Creep && stats.level == 7 && health < stats.life) {
            regen = true;
            mode = 1;
        }
        if (regen) {
            // The timer starts on the first damaged tick, and is never cleared, so a unit hurt
            // again long after its last heal heals on the next tick.
            if (lastRegenTime == 0) lastRegenTime = BattleScreen.getInstance().gameTime;
            if (BattleScreen.getInstance().gameTime >= lastRegenTime + 1000) {
                if (mode == 0) {
                    // Each second heals eff0Value percent of full life: life 400 with eff0Value 5
                    // restores 20, capped at life.
                    int heal = stats.life * Game.getInstance().skills[4].eff0Value / 100;
                    health += heal;
                    if (health > stats.life) health = stats.life;
                    lastRegenTime = BattleScreen.getInstance().gameTime;
                } else if (mode == 1) {
                    // Each living creep within radiusMaxTable[0] gains 5% of the healer's life,
                    // capped at its own life.
                    for (int c = 0; c < BattleScreen.getInstance().creeps.size(); c++) {
                        Creep cr = (Creep) BattleScreen.getInstance().creeps.elementAt(c);
                        if (cr.health > 0 && Collision.approxDistance(controller.offsetX, controller.offsetY,
                                cr.controller.offsetX, cr.controller.offsetY) <= stats.radiusMaxTable[0]) {
                            int heal = stats.life * 5 / 100;
                            cr.health += heal;
                            if (cr.health > cr.stats.life) cr.health = cr.stats.life;
                            // The timer resets only when some creep was in range; otherwise the
                            // heal is retried every tick.
                            lastRegenTime = BattleScreen.getInstance().gameTime;
                        }
                    }
                }
            }
        }
    }

    private void updateRecovery() {
        if (state == 6 && BattleScreen.getInstance().gameTime >= stateStartTime + stats.finalUpdateTime)
            state = 1;
    }

    private void animateIdle() {
        if (state == 1) {
            // Uses System.currentTimeMillis rather than gameTime, so it advances while the game
            // clock is paused.
            if (frameTimer == 0) frameTimer = System.currentTimeMillis();
            if (System.currentTimeMillis() - frameTimer >= frameDelay) {
                frame++;
                // Wraps through frames 0 to 7 every frameDelay, which turns the unit while paused
                // because frame is also its facing.
                if (frame > 7) frame = 0;
                frameTimer = System.currentTimeMillis();
            }
        }
    }

    private void updateMinionSpawn() {
        if (stats.hasAmmo) {
            // Only when every minion slot is empty does a refill begin.
            if (state == 1 && health > 0) {
                boolean allDead = true;
                for (int i = 0; i < minions.length; i++)
                    if (minions[i] != null) { allDead = false; break; }
                if (allDead) {
                    readyToSpawn = true;
                    // Silos also reset their facing to 0, which changes where the new minions are
                    // placed.
                    if (this instanceof DefenderSilo) frame = 0;
                }
            }
            if (readyToSpawn) {
                boolean ok = false;
                if (stats.ammoFlag3) {
                    // With ammoFlag3 the refill waits until sequence 17 has played to its last
                    // frame.
                    if (mainAnim.getSequence() != 17) mainAnim.seekTo(17);
                    if (mainAnim.getSequence() == 17 && mainAnim.getFrame() >= mainAnim.getLength() - 1)
                        ok = true;
                } else ok = true;
                if (ok) {
                    spawnMinions(false);
                    readyToSpawn = false;
                }
            }
        }
    }

    private void spawnMinions(boolean paused) {
        // The parameter shadows the field: the field blocks spawning, the parameter only
        // deactivates the new animations.
        if (stats.hasAmmo && !this.paused) {
            // Allocated once with subShootCount slots; later calls fill only the null slots.
            if (minions == null) minions = new Entity[stats.subShootCount];
            UnitConfig cfg = null;
            // Takes the first config whose key ends with ammoName; with no match cfg stays null
            // and is passed on as is.
            for (int i = 0; i < Game.getInstance().unitConfigs.length; i++)
                if (Game.getInstance().unitConfigs[i].key.endsWith(stats.ammoName)) {
                    cfg = Game.getInstance().unitConfigs[i];
                    break;
                }
            for (int i = 0; i < minions.length; i++) {
                if (minions[i] == null) {
                    // Each slot's spawn point comes from ammoPositions[slot][frame] relative to
                    // tileX/tileY, so it depends on the current facing.
                    minions[i] = new AnimatedUnit(i,
                            tileX + stats.ammoPositions[i][frame][0],
                            tileY + stats.ammoPositions[i][frame][1],
                            tileX + stats.ammoPositions[i][frame][0],
                            tileY + stats.ammoPositions[i][frame][1],
                            cfg, this);
                    minions[i].frame = frame;
                    // Minions also go into the battle's projectiles list, where they stay after
                    // being fired and dropped from minions.
                    BattleScreen.getInstance().projectiles.addElement(minions[i]);
                    if (paused) minions[i].mainAnim.getResource().setActive(false);
                }
            }
        }
    }

    private void updateCharging() {
        if (state == 1 && stats.hasShoot) {
            // The countdown subtracts game time since the last update and clamps at zero.
            if (chargeTimeLeft > 0) {
                if (lastChargeUpdate == 0) lastChargeUpdate = BattleScreen.getInstance().gameTime;
                long elapsed = BattleScreen.getInstance().gameTime - lastChargeUpdate;
                lastChargeUpdate = BattleScreen.getInstance().gameTime;
                chargeTimeLeft -= elapsed;
                if (chargeTimeLeft < 0) chargeTimeLeft = 0;
            }
            // A volley starts only with a living target in range, no refill pending, no volley in
            // progress, a facing stable for 200 ms and the reload finished.
            if (target != null && !readyToSpawn && !charging && !directionChanged
                    && target.health > 0 && isInRange() && chargeTimeLeft == 0) {
                charging = true;
                minionIndex = 0;
                // fireRate 30 gives a 2000 ms reload, which is counted from the volley's start.
                chargeTimeLeft = 60000 / fireRate;
                // Attack sequences follow the idle ones: attack sequence 1 + dirSum + frame, for
                // example dirSum 8 and frame 3 give 12.
                switch (stats.dirSum) {
                    case 4: mainAnim.seekTo(5 + frame); break;
                    case 8: mainAnim.seekTo(9 + frame); break;
                    case 12: mainAnim.seekTo(13 + frame); break;
                    case 16: mainAnim.seekTo(17 + frame); break;
                }
                mainAnim.setFrame(0);
                // The value given is attackDelay * subShootCount / length: 100 ms, 3 shots and 6
                // frames give 50.
                mainAnim.getResource().setDuration(attackDelay * stats.subShootCount / mainAnim.getLength());
                if (overlay != null) overlay.seekTo(frame);
                lastChargeUpdate = BattleScreen.getInstance().gameTime;
                // Skill 11 gives a level-1 silo a chance of buffing itself with type 0 at each
                // volley start.
                if (this instanceof DefenderSilo && stats.level == 1) {
                    if (Game.getInstance().skills[11].level > 0
                            && GraphicsUtil.randomInRange(0, 99) < Game.getInstance().skills[11].eff0Value)
                        addEffect(new Buff(0, Game.getInstance().skills[11].eff1Value, this, this));
                }
            }
            if (charging) {
                if (minionIndex < stats.subShootCount && target != null) {
                    // lastMinionTime is kept from the previous volley, so the first shot can come
                    // on the starting tick.
                    if (BattleScreen.getInstance().gameTime - lastMinionTime >= attackDelay) {
                        if (stats.hasAmmo) {
                            // Fires the first remaining minion at or after minionIndex by ending
                            // its controller, then clears its slot; without ammo the attack
                            // strategy fires instead.
                            for (int i = minionIndex; i < minions.length; i++) {
                                if (minions[i] != null) {
                                    minions[i].controller.end();
                                    minions[i] = null;
                                    minionIndex = i;
                                    break;
                                }
                            }
                        } else attackStrategy.tick();
                        minionIndex++;
                        lastMinionTime = BattleScreen.getInstance().gameTime;
                    }
                } else {
                    charging = false;
                    // Losing the target mid-volley returns the animation to the idle sequence 1 +
                    // frame.
                    if (minionIndex < stats.subShootCount && target == null) mainAnim.seekTo(1 + frame);
                }
            }
        }
    }

    /**
     * A stored buff starts at once. Returns false, and the buff changes nothing, when a buff of the
     * same type is present or all six slots are full.
     */
    public boolean addEffect(Buff b) {
        for (int i = 0; i < effects.length; i++)
            if (effects[i] != null && effects[i].buffType == b.buffType) return false;
        boolean added = false;
        for (int i = 0; i < effects.length && !added; i++)
            if (effects[i] == null) { effects[i] = b; added = true; b.start(); }
        return added;
    }

    /**
     * Type 0 raises powerLevel, 1 raises speedLevel and 2 raises radiusLevel, each to at most 2.
     * The price comes from pricePowerTable, priceShootSpeedTable and priceRadiusTable
     * respectively, indexed by the current level. A successful purchase starts the upgrade wait
     * and reloads fireRate.
     */
    public void upgrade(int type) {
        if (upgradeLocked) return;
        int lvl = 0;
        switch (type) {
            case 0: lvl = powerLevel; break;
            case 1: lvl = speedLevel; break;
            case 2: lvl = radiusLevel; break;
        }
        // Each price table is indexed by its own current level, so all three tables need entries
        // for levels 0 to 2 even when only one type is bought.
        int[] cost = {stats.pricePowerTable[powerLevel], stats.priceShootSpeedTable[speedLevel], stats.priceRadiusTable[radiusLevel]};
        // Checks the chosen type's level against the cap of 2 and its price against the money
        // held.
        if (lvl < 2 && BattleScreen.getInstance().money >= cost[type]) {
            Cursor.getInstance().resetTarget();
            switch (type) {
                case 0: powerLevel++; break;
                case 1: speedLevel++; break;
                case 2: radiusLevel++; break;
            }
            BattleScreen.getInstance().money -= cost[type];
            startUpgradeWait();
            BattleScreen.getInstance().enterMapMode(false);
            // Reloaded for every upgrade type, but it changes only when speedLevel rose.
            fireRate = stats.shootData[speedLevel];
        }
    }

    public abstract void lateUpdate();

    public void updateTarget() {
        if (target == null) return;
        targetDx = target.controller.offsetX - controller.offsetX;
        targetDy = target.controller.offsetY - controller.offsetY;
        distanceToTarget = Collision.approxDistance(controller.offsetX, controller.offsetY,
                target.controller.offsetX, target.controller.offsetY);
        // At zero distance the previous angle is kept.
        if (distanceToTarget > 0) angleToTarget = Collision.arcTan(targetDy, distanceToTarget);
    }

    /**
     * Both bounds are inclusive and both come from the radiusLevel entry.
     */
    public boolean isInRange() {
        return distanceToTarget >= stats.radiusMinTable[radiusLevel]
                && distanceToTarget <= stats.radiusMaxTable[radiusLevel];
    }

    public void updateDirection() {
        int dir = frame;
        // With a target, the facing comes from the quadrant table matching dirSum, where any value
        // other than 4, 8 or 12 uses 16 directions; otherwise the unit copies its leader, doubled
        // for 16 directions: leader frame 3 gives 6.
        if (target != null) {
            if (stats.dirSum == 4) dir = directionIndex4();
            else if (stats.dirSum == 8) dir = directionIndex8();
            else if (stats.dirSum == 12) dir = directionIndex12();
            else dir = directionIndex16();
        } else if (leader != null)
            dir = stats.dirSum == 16 ? leader.frame * 2 : leader.frame;
        // A facing change starts the 200 ms window that blocks a new volley.
        if (frame != dir) {
            directionChanged = true;
            directionChangedTime = BattleScreen.getInstance().gameTime;
        }
        this.frame = dir;
    }

    /**
     * Index 0 is up and indexes run clockwise; a small angle picks the horizontal index, a large
     * one the vertical: dx 10, dy 2 with angle under 45 gives 1.
     */
    private int directionIndex4() {
        int idx;
        if (targetDx >= 0 && targetDy > 0)
            idx = (angleToTarget < 45) ? 1 : 2;
        else if (targetDx >= 0 && targetDy <= 0)
            idx = (angleToTarget < 45) ? 1 : 0;
        else if (targetDx < 0 && targetDy <= 0)
            idx = (angleToTarget < 45) ? 3 : 0;
        else
            idx = (angleToTarget < 45) ? 3 : 2;
        return idx;
    }

    /**
     * Eight directions, 0 up and clockwise, with thresholds 23 and 68; dx 10, dy 10 with angle
     * between 23 and 68 gives 3.
     */
    private int directionIndex8() {
        int idx;
        if (targetDx >= 0 && targetDy > 0)
            idx = (angleToTarget < 23) ? 2 : (angleToTarget < 68) ? 3 : 4;
        else if (targetDx >= 0 && targetDy <= 0)
            idx = (angleToTarget < 23) ? 2 : (angleToTarget < 68) ? 1 : 0;
        else if (targetDx < 0 && targetDy <= 0)
            idx = (angleToTarget < 23) ? 6 : (angleToTarget < 68) ? 7 : 0;
        else
            idx = (angleToTarget < 23) ? 6 : (angleToTarget < 68) ? 5 : 4;
        return idx;
    }

    /**
     * Twelve directions, 0 up and clockwise, with thresholds 15, 45 and 75 in each quadrant.
     */
    private int directionIndex12() {
        int idx;
        if (targetDx >= 0 && targetDy > 0)
            idx = (angleToTarget < 15) ? 3 : (angleToTarget < 45) ? 4 : (angleToTarget < 75) ? 5 : 6;
        else if (targetDx >= 0 && targetDy <= 0)
            idx = (angleToTarget < 15) ? 3 : (angleToTarget < 45) ? 2 : (angleToTarget < 75) ? 1 : 0;
        else if (targetDx < 0 && targetDy <= 0)
            idx = (angleToTarget < 15) ? 9 : (angleToTarget < 45) ? 10 : (angleToTarget < 75) ? 11 : 0;
        else
            idx = (angleToTarget < 15) ? 9 : (angleToTarget < 45) ? 8 : (angleToTarget < 75) ? 7 : 6;
        return idx;
    }

    /**
     * Sixteen directions, 0 up and clockwise, with thresholds 11, 34, 56 and 79 in each quadrant.
     */
    private int directionIndex16() {
        int idx;
        if (targetDx >= 0 && targetDy > 0)
            idx = (angleToTarget < 11) ? 4 : (angleToTarget < 34) ? 5 : (angleToTarget < 56) ? 6 : (angleToTarget < 79) ? 7 : 8;
        else if (targetDx >= 0 && targetDy <= 0)
            idx = (angleToTarget < 11) ? 4 : (angleToTarget < 34) ? 3 : (angleToTarget < 56) ? 2 : (angleToTarget < 79) ? 1 : 0;
        else if (targetDx < 0 && targetDy <= 0)
            idx = (angleToTarget < 11) ? 12 : (angleToTarget < 34) ? 13 : (angleToTarget < 56) ? 14 : (angleToTarget < 79) ? 15 : 0;
        else
            idx = (angleToTarget < 11) ? 12 : (angleToTarget < 34) ? 11 : (angleToTarget < 56) ? 10 : (angleToTarget < 79) ? 9 : 8;
        return idx;
    }
}
