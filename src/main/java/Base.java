/*
 * A map structure fixed to the 16-pixel tile grid. It runs the shared Entity tick, then advances
 * its own sprite, and draws that sprite at the centre of its grid cell relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public class Base extends Entity {
    // ===== Grid position =====
    public int col, row;

    // ===== Constructor =====
    public Base(int id, UnitConfig cfg, int tx, int ty, String spritePath, String spriteName) {
        // The pixel position and the tile coordinates both get the same value, tile times 16 plus
        // a quarter of the config's full width: tx 3 with halfWidth 32 gives 48 + 16 = 64.
        super(id,
              tx * 16 + cfg.halfWidth / 2,
              ty * 16 + cfg.halfHeight / 2,
              tx * 16 + cfg.halfWidth / 2,
              ty * 16 + cfg.halfHeight / 2,
              cfg);
        this.col = tx;
        this.row = ty;
        mainAnim = new Animation(spritePath, spriteName, false);
        mainAnim.seekTo(0);
    }

    // ===== Initialization =====
    public void initOverlay() {}

    // ===== Rendering =====
    public void paint(Graphics g) {
        if (isOnScreen()) {
            // Drawn from col and row, not from the controller offsets, with +8 putting it at the
            // cell centre: col 2 gives 40 before the camera shift.
            mainAnim.draw(g,
                          BattleScreen.getInstance().offsetX + col * 16 - BattleScreen.getInstance().map.cameraX + 8,
                          BattleScreen.getInstance().offsetY + row * 16 - BattleScreen.getInstance().map.cameraY + 8);
            drawParts(g);
        }
    }

    // ===== Update =====
    public void tick() {
        super.tick();
        mainAnim.tick();
    }

    @Override
    public void lateUpdate() {}

    @Override
    public void update() {}
}
