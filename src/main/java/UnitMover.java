public class UnitMover extends Mover {
    public UnitMover(Entity entity) {
        super(entity);
    }

    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public void moveTowardTarget() {
        // No movement happens in states 4, 5 or 2.
        if ((entity.state != 4) && (entity.state != 5) && (entity.state != 2)) {
            if (entity.target != null) {
                if (startTime == 0L) {
                    startTime = BattleScreen.getInstance().gameTime;
                }
                if (lastTick == 0L) {
                    lastTick = BattleScreen.getInstance().gameTime;
                }
                int distX = targetX - x;
                int distY = targetY - y;

                int biggest = Collision.distance(x, y, targetX, targetY);
                int angle = 0;
                if (biggest > 0) {
                    angle = Collision.scale(distY, biggest);
                }

                long elapsedTime = BattleScreen.getInstance().gameTime - startTime;
                // Distance covered is speed per second times elapsed milliseconds; e.g. speed 60
                // over 500 ms gives 30.
                long moveDist = speed * elapsedTime / 1000L;

                // When the remaining distance fits in this step, it snaps exactly to the target.
                if (biggest <= moveDist) {
                    int deltaX = targetX - x;
                    int deltaY = targetY - y;
                    x += deltaX;
                    entity.x += deltaX;
                    y += deltaY;
                    entity.y += deltaY;
                    // The start time is moved back by the unused leftover so fractional progress
                    // carries into the next step.
                    startTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    lastTick = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    return;
                }

                // trig values are fixed point with 16384 as 1.0
                if ((moveDist > 0L) && (biggest > 0)) {
                    moveDist = moveDist * Collision.cos(angle) / 16384L;
                    int moveX = (int)moveDist;
                    if (distX < 0) {
                        moveX = -moveX;
                    }
                    x += moveX;
                    entity.x += moveX;
                    if (moveX != 0) {
                        startTime = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    }
                }

                elapsedTime = BattleScreen.getInstance().gameTime - lastTick;
                moveDist = speed * elapsedTime / 1000L;
                if ((moveDist > 0L) && (biggest > 0)) {
                    moveDist = moveDist * Collision.sin(angle) / 16384L;
                    int moveY = (int)moveDist;
                    if (distY < 0) {
                        moveY = -moveY;
                    }
                    y += moveY;
                    entity.y += moveY;
                    if (moveY != 0) {
                        lastTick = BattleScreen.getInstance().gameTime - speed * elapsedTime % 1000L / speed;
                    }
                }
            } else if (((Entity)entity).parent != null) {
                // With no target, the entity follows the parent's ammo position for the parent's
                // current direction and frame.
                int addX = ((Entity)entity).parent.x + ((Entity)entity).parent.config.ammoPositions[entity.direction][((Entity)entity).parent.frame][0] - x;
                int addY = ((Entity)entity).parent.y + ((Entity)entity).parent.config.ammoPositions[entity.direction][((Entity)entity).parent.frame][1] - y;
                x += addX;
                entity.x += addX;
                y += addY;
                entity.y += addY;
            }
        }
    }

    public void attachToTarget() {
        // Takes the parent's target, which must not be null here, and heads toward that target's
        // current position.
        entity.target = ((Entity)entity).parent.target;
        setTarget(entity.target.mover.x, entity.target.mover.y);
        entity.state = 2;
        entity.animation.setPlaying(true);
        if (entity.overlay != null) {
            entity.overlay.setPlaying(true);
        }
    }

    public void checkArrival() {
        // Arrival only counts for a living AnimatedUnit that has a target and sits exactly on the
        // target point.
        if ((entity instanceof AnimatedUnit && (((Entity)entity).life > 0) && entity.target != null)) {
            if ((x == targetX) && (y == targetY)) {
                entity.destroy();
                entity.controller.trigger();
            }
        }
    }

    private int targetX;
    private int targetY;
}
