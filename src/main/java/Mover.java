/**
 * Per-entity movement controller holding the owner's pixel position and speed; Entity.tick calls
 * begin then step each tick, and end when a volley releases a minion.
 */
public abstract class Mover {
    // ===== Core data =====
    public Entity owner;
    public int speed, offsetX, offsetY;
    public long lastUpdateTime, lastTickTime;

    // ===== Constructor =====
    public Mover(Entity owner) {
        this.owner = owner;
    }

    // ===== Time management =====
    public void resetTimes() {
        lastUpdateTime = BattleScreen.getInstance().gameTime;
        lastTickTime = BattleScreen.getInstance().gameTime;
    }

    // ===== Movement control =====
    public abstract void begin();

    public abstract void end();

    public abstract void step();
}
