/*
 * Models a grid-placed defender whose base and main animations play a staged deploy before it can
 * fire. The constructor and reset put it in state 0. tick advances both animations and steps
 * through the deploy chain until activate sets state 1. After that, lateUpdate keeps the main
 * animation and overlay on the sequence for the current frame, and update keeps or replaces the
 * target. All instances share one static base sprite resource, loaded on first construction.
 */
import javax.microedition.lcdui.Graphics;

public class DefenderSilo extends Entity {
    private Animation baseSprite;

    public int index;
    public int col;
    public int row;
    /**
     * Loaded by the first constructor call; each silo wraps its resource in its own Animation so
     * playback positions stay separate.
     */
    public static Animation siloSprite;
    private int initialFrame;

    public DefenderSilo(int index, int upgradeLevel, UnitConfig config, int col, int row) {
        // Both positions are the pixel centre of the cell, e.g. col 2, row 3 gives (40, 56); the
        // second pair is raised by 3 pixels.
        super(upgradeLevel, col * 16 + 8, row * 16 + 8, col * 16 + 8, row * 16 + 8 - 3, config);
        this.index = index;
        this.col = col;
        this.row = row;

        if (siloSprite == null) {
            siloSprite = new Animation("/defenderSilo.sprite", "/defenderSilo.png", false);
        }
        baseSprite = new Animation(siloSprite.getResource(), false);
        mainAnim = new Animation(config.getSprite().getResource(), false);

        mainAnim.setFlag(false);
        // Captured here so reset can put the resource back on the frame it had at construction.
        initialFrame = mainAnim.getResource().getFrame();
        reset();
    }

    public void reset() {
        state = 0;
        baseSprite.seekTo(0);
        mainAnim.setFlag(false);
        mainAnim.getResource().setFrame(initialFrame);
        mainAnim.seekTo(0);
        mainAnim.setFrame(0);
        frame = 0;
        lastChargeUpdate = 0L;
    }

    private void activate() {
        state = 1;
    }

    public void draw(Graphics g) {
        baseSprite.draw(g, BattleScreen.getInstance().offsetX + col * 16 - BattleScreen.getInstance().map.cameraX + 8,
                BattleScreen.getInstance().offsetY + row * 16 - BattleScreen.getInstance().map.cameraY + 8);
    }

    public void paintWithOverlay(Graphics g) {
        // The main animation is drawn only once isFinished reports true, while the parts are drawn
        // whenever the silo is on screen.
        if (mainAnim.isFinished()) {
            if (isOnScreen()) {
                mainAnim.draw(g, BattleScreen.getInstance().offsetX + tileX - BattleScreen.getInstance().map.cameraX,
                        BattleScreen.getInstance().offsetY + tileY - BattleScreen.getInstance().map.cameraY);
            }
        }
        if (isOnScreen()) {
            drawParts(g);
        }
    }

    public void tick() {
        super.tick();
        baseSprite.tick();
        mainAnim.tick();

        // state 0 plays the deploy sequence step by step before the silo becomes active
        switch (state) {
            case 0:
                // The else-if chain advances one stage per tick. The end of base sequence 0 starts
                // main sequence 0. The end of main sequence 0 moves base to 2 and main to 1 and
                // enables the minions. The end of base sequence 2 starts base 3 and the overlay
                // and sets state 1.
                if (baseSprite.getSequence() == 0 && baseSprite.getFrame() >= baseSprite.getFrameCount() - 1) {
                    baseSprite.seekTo(1);
                    mainAnim.setFlag(true);
                    mainAnim.seekTo(0);
                } else if (mainAnim.getSequence() == 0 && mainAnim.getFrame() >= mainAnim.getFrameCount() - 1) {
                    baseSprite.seekTo(2);
                    mainAnim.seekTo(1);
                    if (minions != null) {
                        for (int i = 0; i < minions.length; i++)
                            if (minions[i] != null) {
                                minions[i].mainAnim.getResource().setActive(true);
                            }
                    }
                } else if (baseSprite.getSequence() == 2 && baseSprite.getFrame() >= baseSprite.getFrameCount() - 1) {
                    baseSprite.seekTo(3);
                    if (overlay != null) {
                        overlay.setFlag(true);
                        overlay.seekTo(0);
                    }
                    activate();
                }
                break;
            default:
                break;
        }
    }

    public void lateUpdate() {
        // A sequence below 1 + stats.dirSum is switched to 1 + frame at once; any other sequence
        // plays to its last frame first. The overlay uses frame without the +1.
        if ((state == 1) || (state == 6)) {
            if (mainAnim.getSequence() < 1 + stats.dirSum) {
                mainAnim.seekTo(1 + frame);
                if (overlay != null) {
                    overlay.seekTo(frame);
                }
            } else if (mainAnim.getFrame() >= mainAnim.getFrameCount() - 1) {
                mainAnim.seekTo(1 + frame);
                if (overlay != null) {
                    overlay.seekTo(frame);
                }
            }
        }
    }

    public void update() {
        boolean needTarget = false;
        // A new target is needed when there is none, when it has no health left, or when
        // distanceToTarget lies outside the min/max radius for radiusLevel.
        if (target == null) {
            needTarget = true;
        } else if (target.health <= 0) {
            needTarget = true;
        } else if ((distanceToTarget < stats.radiusMinTable[radiusLevel]) || (distanceToTarget > stats.radiusMaxTable[radiusLevel])) {
            needTarget = true;
        }

        if (needTarget) {
            boolean targeted = false;

            // Creeps are scanned in list order and the first living one inside the ring wins, so
            // this is not a nearest-target search.
            for (int i = 0; i < BattleScreen.getInstance().creeps.size(); i++) {
                Creep creep = (Creep)BattleScreen.getInstance().creeps.elementAt(i);
                int distance = Collision.approxDistance(controller.offsetX, controller.offsetY, creep.controller.offsetX, creep.controller.offsetY);

                if (creep.health > 0 &&
                        distance >= stats.radiusMinTable[radiusLevel] &&
                        distance <= stats.radiusMaxTable[radiusLevel]) {
                    target = creep;
                    targeted = true;
                    break;
                }
            }
            if (!targeted) {
                target = null;
                return;
            }
        }
    }
}
