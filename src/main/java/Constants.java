public class Constants {

    /**
     * Four icon positions, matching slotCount.
     */
    public static final int[][] iconPositions = {{83, 61}, {44, 91}, {115, 121}, {43, 151}};
    public static int slotCount = 4;
    public static int panelX = 112;
    public static int panelY = 68;
    public static final int[][] buttonPositions = {{134, 64}, {145, 13}, {67, 78}};
    public static final int[] battleMenuOffsets = {36, 36, 36, 36, 36};
    public static final int[] optionsMenuOffsets = {36, 36, 36, 36};
    /**
     * The view's width and height, and the font's character width and line height. They start at
     * zero until Game sets them.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int charWidth = 0;
    public static int lineHeight = 0;

}
