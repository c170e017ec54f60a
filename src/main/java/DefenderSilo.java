import javax.microedition.lcdui.Graphics;

public class DefenderSilo extends Entity {
    private Animation baseSprite;

    public int index;
    public int col;
    public int row;
    public static Animation siloSprite;
    private int initialFrame;

    public DefenderSilo(int index, int upgradeLevel, UnitConfig config, int col, int row) {
        // The entity sits at the tile centre, and its mover is raised 3 pixels above it.
        super(upgradeLevel, col * 16 + 8, row * 16 + 8, col * 16 + 8, row * 16 + 8 - 3, config);
        this.index = index;
        this.col = col;
        this.row = row;

        if (siloSprite == null) {
            siloSprite = new Animation("/defenderSilo.sprite", "/defenderSilo.png", false);
        }
        baseSprite = new Animation(siloSprite.getSprite(), false);
        animation = new Animation(config.getSprite().getSprite(), false);

        animation.setPlaying(false);
        // The frame noted here is restored by reset.
        initialFrame = animation.getSprite().getFrame();
        reset();
    }

    public void reset() {
        state = 0;
        baseSprite.setSequence(0);
        animation.setPlaying(false);
        animation.getSprite().setFrame(initialFrame);
        animation.setSequence(0);
        animation.setFrame(0);
        frame = 0;
        lastFireTime = 0L;
    }

    private void activate() {
        state = 1;
    }

    public void draw(Graphics g) {
        baseSprite.draw(g, BattleScreen.getInstance().offsetX + col * 16 - BattleScreen.getInstance().tileMap.cameraX + 8,
                BattleScreen.getInstance().offsetY + row * 16 - BattleScreen.getInstance().tileMap.cameraY + 8);
    }

    public void paintWithOverlay(Graphics g) {
        if (animation.isPlaying()) {
            if (isActive()) {
                animation.draw(g, BattleScreen.getInstance().offsetX + x - BattleScreen.getInstance().tileMap.cameraX,
                        BattleScreen.getInstance().offsetY + y - BattleScreen.getInstance().tileMap.cameraY);
            }
        }
        if (isActive()) {
            drawStatus(g);
        }
    }

    public void update() {
        super.update();
        baseSprite.update();
        animation.update();

        // state 0 plays the deploy sequence step by step before the silo becomes active
        switch (state) {
            case 0:
                // Base sequence 0 ends and the turret plays, turret sequence 0 ends and the base
                // goes to sequence 2, base sequence 2 ends and the silo activates with base
                // sequence 3.
                if (baseSprite.getSequence() == 0 && baseSprite.getFrame() >= baseSprite.getFrameCount() - 1) {
                    baseSprite.setSequence(1);
                    animation.setPlaying(true);
                    animation.setSequence(0);
                } else if (animation.getSequence() == 0 && animation.getFrame() >= animation.getFrameCount() - 1) {
                    baseSprite.setSequence(2);
                    animation.setSequence(1);
                    if (attachedUnits != null) {
                        for (int i = 0; i < attachedUnits.length; i++)
                            if (attachedUnits[i] != null) {
                                attachedUnits[i].animation.getSprite().setRunning(true);
                            }
                    }
                } else if (baseSprite.getSequence() == 2 && baseSprite.getFrame() >= baseSprite.getFrameCount() - 1) {
                    baseSprite.setSequence(3);
                    if (overlay != null) {
                        overlay.setPlaying(true);
                        overlay.setSequence(0);
                    }
                    activate();
                }
                break;
            default:
                break;
        }
    }

    public void updateFiring() {
        if ((state == 1) || (state == 6)) {
            // Firing sequences start at 1 and are picked by frame; sequence 0 belongs to
            // deployment.
            if (animation.getSequence() < 1 + config.dirSum) {
                animation.setSequence(1 + frame);
                if (overlay != null) {
                    overlay.setSequence(frame);
                }
            } else if (animation.getFrame() >= animation.getFrameCount() - 1) {
                animation.setSequence(1 + frame);
                if (overlay != null) {
                    overlay.setSequence(frame);
                }
            }
        }
    }

    public void findTarget() {
        boolean shouldAttack = false;
        if (target == null) {
            shouldAttack = true;
        } else if (((Entity)target).life <= 0) {
            shouldAttack = true;
        } else if ((targetDistance > config.radiusMinTable[level]) || (targetDistance < config.radiusMaxTable[level])) {
            shouldAttack = true;
        }

        if (shouldAttack) {
            boolean targeted = false;

            // The first living creep within range in list order is taken; if none qualifies, the
            // target is cleared.
            for (int i = 0; i < BattleScreen.getInstance().creeps.size(); i++) {
                Creep creep = (Creep)BattleScreen.getInstance().creeps.elementAt(i);
                int distance = Collision.distance(mover.x, mover.y, creep.mover.x, creep.mover.y);

                if (creep.life > 0 &&
                        distance >= config.radiusMinTable[level] &&
                        distance <= config.radiusMaxTable[level]) {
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
