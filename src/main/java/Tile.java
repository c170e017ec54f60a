/*
 * A map cell built from up to four stacked sub-parts drawn in order from the map's tileCache, with
 * part id 0 meaning empty. createParts must run before draw, since draw reads the cache entries
 * for each non-zero id. A ByteFlags state holds per-tile bits: bit 0 drives isActive, and bits 6
 * and 7 are passed to each part's draw.
 */
import javax.microedition.lcdui.Graphics;

public class Tile {
    // ===== Core data =====
    public TileMapBase map;          // owning map
    public CachedImage tileset;    // tileset image
    public short partSetId;
    public short[] partIds;        // up to 4 sub-parts
    public ByteFlags state;

    // ===== Constructor =====
    public Tile(TileMapBase map, CachedImage tileset, short partSetId, short pid0, short pid1, short pid2, short pid3, short flags) {
        this.map = map;
        this.tileset = tileset;
        this.partSetId = partSetId;
        this.partIds = new short[4];
        this.partIds[0] = pid0;
        this.partIds[1] = pid1;
        this.partIds[2] = pid2;
        this.partIds[3] = pid3;
        this.state = new ByteFlags(flags);
    }

    // ===== Part creation =====
    public void createParts() {
        for (int i = 0; i < 4; i++) {
            // Creates a fresh cache entry for every non-zero id, replacing any entry an earlier
            // tile made for the same id.
            if (partIds[i] != 0)
                map.tileCache[partIds[i]] = new TileCacheEntry(map, tileset, partIds[i]);
        }
    }

    // ===== State check =====
    public boolean isActive() {
        return !state.getBit(0);
    }

    // ===== Rendering =====
    public void draw(Graphics g, int camX, int camY, int drawX, int drawY, int clipX, int clipY, int clipW, int clipH) {
        for (int i = 0; i < 4; i++) {
            boolean active = partIds[i] != 0;
            // An empty first part gets a black 16 by 16 square so the cell is covered before the
            // parts above it.
            if (i == 0 && !active) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.setColor(0x000000);
                g.fillRect(drawX, drawY, 16, 16);
            }
            if (active) {
                TileCacheEntry entry = map.tileCache[partIds[i]];
                // When the cache entry's draw returns true, bit 0 of state, the bit isActive
                // reads, is updated.
                if (entry.draw(g, drawX, drawY, clipX, clipY, clipW, clipH, state.getBit(6), state.getBit(7)))
                    state.setBit(0, 0);
            }
        }
    }

    public int getPartSetId() {
        return partSetId;
    }
}
