/*
 * Pairs a tile map with one cell index and an image; draw passes its arguments unchanged, after
 * the stored index, to the map's drawCell and returns its result.
 */
import javax.microedition.lcdui.Graphics;

public class TileCacheEntry {

   public TileMapBase view;
   public short index;
   public CachedImage image;

   public TileCacheEntry(TileMapBase tileMap, CachedImage cachedBg, int cellIndex) {
      view = tileMap;
      index = (short) cellIndex;
      image = cachedBg;
   }

   public boolean draw(Graphics g, int clipLeft, int clipTop, int clipRight, int clipBottom, int tileWidth, int tileHeight, boolean flipH, boolean flipV) {
      return view.drawCell(g, index, clipLeft, clipTop, clipRight, clipBottom, tileWidth, tileHeight, flipH, flipV);
   }
}
