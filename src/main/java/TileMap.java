/*
 * Draws numbered cells from a tile sheet laid out with ten 16 by 16 tiles per row, choosing a
 * mirror transform from two flags.
 */
import javax.microedition.lcdui.Graphics;

public class TileMap extends TileMapBase {

   public TileMap(String[] cfgPaths, String sheetPath, String cfgName, int mode, boolean isDefault) {
      super(cfgPaths, sheetPath, cfgName, mode, isDefault);
   }

   @Override
   public boolean drawCell(Graphics g, int cellIndex, int x, int y, int clipLeft, int clipTop, int clipRight, int clipBottom, boolean mirrorH, boolean mirrorV) {
      if (tileSheet != null) {
         int transformId = 0;
         if (mirrorH && mirrorV) {
            transformId = 3;
         } else if (mirrorH) {
            transformId = 2;
         } else if (mirrorV) {
            transformId = 1;
         }

         // Cells count from 1, so cell 1 is at (0, 0), cell 10 at (144, 0) and cell 23 at (32,
         // 32).
         Game.getInstance()
            .drawRegion(
               g,
               tileSheet,
               transformId,
               (cellIndex - 1) % 10 * 16,
               (cellIndex - 1) / 10 * 16,
               16,
               16,
               x,
               y,
               x,
               y,
               16,
               16
            );
         return false;
      } else {
         // true is returned only when no tile sheet is loaded.
         return true;
      }
   }
}
