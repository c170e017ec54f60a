/**
 * Moves an entity's controller point toward a target at speed units per second of game time, and
 * moves owner.tileX and tileY by the same amounts. step does nothing in owner states 2, 4 and 5.
 * With a target, step moves along the angle to the target point; without one, it pins the owner to
 * a slot on its leader. end copies the leader's target and sets state 2, and begin kills the owner
 * and triggers its attack once it sits on the target point.
 */
public class UnitMover extends Mover {
    public UnitMover(Entity entity) {
        super(entity);
    }

    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public void step() {
        if ((owner.state != 4) && (owner.state != 5) && (owner.state != 2)) {
            if (owner.target != null) {
                // Both clocks start at the first step with a target. lastUpdateTime paces x and
                // lastTickTime paces y, so each axis keeps its own leftover time.
                if (lastUpdateTime == 0L) {
                    lastUpdateTime = BattleScreen.getInstance().gameTime;
                }
                if (lastTickTime == 0L) {
                    lastTickTime = BattleScreen.getInstance().gameTime;
                }
                int distX = targetX - offsetX;
                int distY = targetY - offsetY;

                int distance = Collision.approxDistance(offsetX, offsetY, targetX, targetY);
                int angle = 0;
                if (distance > 0) {
                    angle = Collision.arcTan(distY, distance);
                }

                long elapsedTime = BattleScreen.getInstance().gameTime - lastUpdateTime;
                // E.g. speed 60 over 40 ms gives 2400 / 1000 = 2 whole units.
                long moveDist = speed * elapsedTime / 1000L;

                if (distance <= moveDist) {
                    int deltaX = targetX - offsetX;
                    int deltaY = targetY - offsetY;
                    offsetX += deltaX;
                    owner.tileX += deltaX;
                    offsetY += deltaY;
                    owner.tileY += deltaY;
                    // When the step would reach the target, the owner snaps there. The clock moves
                    // back by the time not yet turned into a unit: (60 * 40) % 1000 / 60 = 6 ms.
                    lastUpdateTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    lastTickTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    return;
                }

                // trig values are fixed point with 16384 as 1.0
                if ((moveDist > 0L) && (distance > 0)) {
                    // The x share takes its sign from distX. The clock advances only when a pixel
                    // actually moves, so short frames add up.
                    moveDist = moveDist * Collision.cos(angle) / 16384L;
                    int moveX = (int)moveDist;
                    if (distX < 0) {
                        moveX = -moveX;
                    }
                    offsetX += moveX;
                    owner.tileX += moveX;
                    if (moveX != 0) {
                        lastUpdateTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    }
                }

                elapsedTime = BattleScreen.getInstance().gameTime - lastTickTime;
                moveDist = speed * elapsedTime / 1000L;
                if ((moveDist > 0L) && (distance > 0)) {
                    moveDist = moveDist * Collision.sin(angle) / 16384L;
                    int moveY = (int)moveDist;
                    if (distY < 0) {
                        moveY = -moveY;
                    }
                    offsetY += moveY;
                    owner.tileY += moveY;
                    if (moveY != 0) {
                        lastTickTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    }
                }
            } else if (owner.leader != null) {
                // The owner is set to the leader's tile plus the ammoPositions offset for its own
                // index and the leader's current frame.
                int addX = owner.leader.tileX + owner.leader.stats.ammoPositions[owner.index][owner.leader.frame][0] - offsetX;
                int addY = owner.leader.tileY + owner.leader.stats.ammoPositions[owner.index][owner.leader.frame][1] - offsetY;
                offsetX += addX;
                owner.tileX += addX;
                offsetY += addY;
                owner.tileY += addY;
            }
        }
    }

    public void end() {
        // owner.leader and its target must be non-null here.
        owner.target = owner.leader.target;
        setTarget(owner.target.controller.offsetX, owner.target.controller.offsetY);
        owner.state = 2;
        owner.mainAnim.setFlag(true);
        if (owner.overlay != null) {
            owner.overlay.setFlag(true);
        }
    }

    public void begin() {
        if ((owner instanceof AnimatedUnit && (owner.health > 0) && owner.target != null)) {
            // Arrival means exact equality with the target point, which the snap branch of step
            // produces.
            if ((offsetX == targetX) && (offsetY == targetY)) {
                owner.die();
                owner.attackStrategy.trigger();
            }
        }
    }

    private int targetX;
    private int targetY;
}
