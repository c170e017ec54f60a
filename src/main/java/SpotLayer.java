/*
 * Builds the map spots listed in configuration and draws them layer by layer. The constructor
 * counts entries sp0, sp1 and onward up to the first whose map key reads -1, then builds one Spot
 * per index. Each Spot loads its image sheet at once and builds its Animation on its first visible
 * draw. The caller drives draw once per depth, and each spot paints only on the pass matching its
 * tile row.
 */
import javax.microedition.lcdui.Graphics;

public class SpotLayer {

    public SpotLayer() {
        int count = 0;
        // Indices must be contiguous, since a gap ends the count and hides every later entry.
        while (Game.getInstance().config.getInt("sp" + count + ".map") != -1) {
            count++;
        }
        spots = new Spot[count];
        for (int i = 0; i < spots.length; i++) {
            spots[i] = new Spot(i);
        }
    }

    public void draw(Graphics g, int layer) {
        for (int i = 0; i < spots.length; i++) {
            spots[i].draw(g, layer);
        }
    }

    public boolean hasSpotAt(int map, int x, int y) {
        for (int i = 0; i < spots.length; i++) {
            if (map == spots[i].map && spots[i].x == x && spots[i].y == y)
                return true;
        }
        return false;
    }

    public Spot[] spots;

    public class Spot {

        public Spot(int i) {
            path = Game.getInstance().config.getStringArray("sp" + i + ".file");
            sheet = CachedImage.load("/" + path[1], false);
            map = Game.getInstance().config.getInt("sp" + i + ".map");
            int[] pos = Game.getInstance().config.getIntArray("sp" + i + ".pos");
            x = pos[0];
            y = pos[1];
            // stored positions are halved to get tile coordinates
            x /= 2;
            y /= 2;
            // E.g. stored (10, 7) becomes tile (5, 3) by integer division and pixel centre (88,
            // 56), the values that hasSpotAt and draw compare against.
            screenX = x * 16 + 8;
            screenY = y * 16 + 8;
        }

        public void draw(Graphics g, int depth) {
            if (map == BattleScreen.getInstance().mapId) {
                int cameraX = BattleScreen.getInstance().map.cameraX;
                int cameraY = BattleScreen.getInstance().map.cameraY;
                int viewWidth = BattleScreen.getInstance().map.viewWidth;
                int viewHeight = BattleScreen.getInstance().map.viewHeight;

                // The view is grown by 16 pixels left, up and right and 32 down, so spots just off
                // screen still draw.
                if (Collision.inRect(screenX, screenY, cameraX - 16, cameraY - 16, viewWidth + 32, viewHeight + 48) && depth == y) {
                    // the animation is created lazily on first visible draw
                    if (sprite == null) {
                        sprite = new Animation("/" + path[0], sheet.getImage(), false);
                    }
                    sprite.draw(g, BattleScreen.getInstance().offsetX + screenX - cameraX, BattleScreen.getInstance().offsetY + screenY - cameraY);
                }
            }
        }

        public CachedImage sheet;
        public Animation sprite;
        public String[] path;
        public int map, x, y, screenX, screenY;
    }
}
