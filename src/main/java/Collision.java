/**
 * Gives integer fixed-point math helpers in which 16384 stands for 1.0. It covers table-based sine
 * and cosine on whole degrees, a rough arctangent, point rotation, a half-open rectangle test, a
 * shift-only distance estimate, integer powers and decimal digit counts. sin and cos share one
 * quarter-wave table and reach the other quadrants by reflection, and rotate builds on both.
 */
public class Collision {

   // Sine of 0..90 degrees in fixed point, 16384 = 1.0
   public static int[] sinTable = new int[]{
      0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943,
      8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741,
      13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384
   };

   /**
    * Reflects the angle into the table's 0..90 range; for example, 150 reads index 30, and 270
    * gives -sinTable[90], that is -16384.
    */
   public static int sin(int angle) {
      int normalized = angle % 360;
      if (normalized >= 0 && normalized <= 90) {
         return sinTable[normalized];
      } else if (normalized > 90 && normalized <= 180) {
         return sinTable[180 - normalized];
      } else {
         // Mirrors 181..359 onto 179..1 so the table can be reused with a negated sign.
         int mirrored = 360 - normalized;
         if (mirrored >= 0 && mirrored <= 90) {
            return -sinTable[mirrored];
         } else {
            return mirrored > 90 && mirrored <= 180 ? -sinTable[180 - mirrored] : 0;
         }
      }
   }

   /**
    * Uses cos(a) = sin(90 - a) on the same table; for example, 120 gives -sinTable[30] and 300
    * gives sinTable[30].
    */
   public static int cos(int angle) {
      int normalized = angle % 360;
      if (normalized >= 0 && normalized <= 90) {
         return sinTable[90 - normalized];
      } else if (normalized > 90 && normalized <= 180) {
         return -sinTable[normalized - 90];
      } else {
         int mirrored = 360 - normalized;
         if (mirrored >= 0 && mirrored <= 90) {
            return sinTable[90 - mirrored];
         } else {
            return mirrored > 90 && mirrored <= 180 ? -sinTable[mirrored - 90] : 0;
         }
      }
   }

   public static int arcTan(int x, int y) {
      if (x < 0) {
         x = -x;
      }

      if (y < 0) {
         y = -y;
      }

      int ratio = 16384 * x / y;
      return GraphicsUtil.binarySearch(sinTable, 0, sinTable.length, ratio);
   }

   /**
    * Each product is divided by 16384 on its own; rotate(100, 0, 90) gives {0, 100}.
    */
   public static int[] rotate(int x, int y, int angle) {
      int sinValue = sin(angle);
      int cosValue = cos(angle);
      int rx = x * cosValue / 16384 - y * sinValue / 16384;
      int ry = y * cosValue / 16384 + x * sinValue / 16384;
      return new int[]{rx, ry};
   }

   /**
    * Left and top edges count as inside; right and bottom edges do not.
    */
   public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
      return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
   }

   // Approximates the Euclidean distance using shifts only
   public static int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int absDx = dx < 0 ? -dx : dx;
      int absDy = dy < 0 ? -dy : dy;
      int min = absDx < absDy ? absDx : absDy;
      int max = absDx < absDy ? absDy : absDx;
      // The shifts give about 246/256 of the larger difference plus 102/256 of the smaller, and
      // the final shift applies to the whole sum. For dx 3 and dy 4 this is (984 + 306) >> 8 = 5.
      return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
   }

   public static int power(int base, int exponent) {
      int result = 1;

      for (int i = 0; i < exponent; i++) {
         result *= base;
      }

      return result;
   }

   public static int digitCount(int value) {
      int count = 0;

      for (int temp = value; temp > 0; count++) {
         temp /= 10;
      }

      // Zero and negative values skip the loop and report one digit; 1000 gives 4.
      return count <= 0 ? 1 : count;
   }
}
