/*
 * Holds one upgradeable skill whose name, description template and per-level effect and cost
 * tables come from a ResourceTable. refresh turns the level into current and next-level effect
 * values and fills them into the template; it runs at construction and after load or levelUp. Cost
 * is computed separately by updateCost, which must run before levelUp charges it. Only the level
 * is saved and loaded.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Skill {

    private int skillId;
    private String name;
    private String info;
    private String description;
    private String nextDescription;
    public byte level;
    public int[] eff0Values;
    public int[] eff1Values;
    public int eff0Value;
    public int eff1Value;
    public int[] costValues;
    public int cost;
    private static final String[] romanNumerals = {"", "I", "II", "III", "IV", "V"};

    public Skill(int skillId, ResourceTable rt) {
        this.skillId = skillId;
        this.name = rt.getString("skill" + skillId + ".name");
        this.info = rt.getString("skill" + skillId + ".info");
        this.eff0Values = rt.getIntArray("skill" + skillId + ".eff0");
        this.eff1Values = rt.getIntArray("skill" + skillId + ".eff1");
        this.costValues = rt.getIntArray("skill" + skillId + ".cost");
        // The level field is still 0 here, which refresh treats as level 1.
        refresh();
    }

    public void save(DataOutputStream stream) throws Exception {
        stream.writeByte(this.level);
    }

    public void load(DataInputStream stream) throws Exception {
        this.level = stream.readByte();
        refresh();
    }

    /**
     * Each effect is base + step * (level - 1); with eff0 {10, 5} at level 3 that is 20, and the
     * next level gives 25. A table shorter than two entries yields 0. Level 0 counts as level 1
     * for the current value, while the next value uses level + 1 = 1, so both texts match.
     */
    public void refresh() {
        int lvl = this.level;
        if (lvl == 0) {
            lvl = 1;
        }
        if (this.eff0Values.length > 1) {
            this.eff0Value = this.eff0Values[0] + this.eff0Values[1] * (lvl - 1);
        } else {
            this.eff0Value = 0;
        }
        if (this.eff1Values.length > 1) {
            this.eff1Value = this.eff1Values[0] + this.eff1Values[1] * (lvl - 1);
        } else {
            this.eff1Value = 0;
        }
        this.description = GraphicsUtil.replaceFirst(this.info, "eff0", "" + this.eff0Value);
        this.description = GraphicsUtil.replaceFirst(this.description, "eff1", "" + this.eff1Value);
        int nextLevel = this.level + 1;
        int eff0Next;
        if (this.eff0Values.length > 1) {
            eff0Next = this.eff0Values[0] + this.eff0Values[1] * (nextLevel - 1);
        } else {
            eff0Next = 0;
        }
        int eff1Next;
        if (this.eff1Values.length > 1) {
            eff1Next = this.eff1Values[0] + this.eff1Values[1] * (nextLevel - 1);
        } else {
            eff1Next = 0;
        }
        this.nextDescription = GraphicsUtil.replaceFirst(this.info, "eff0", "" + eff0Next);
        this.nextDescription = GraphicsUtil.replaceFirst(this.nextDescription, "eff1", "" + eff1Next);
    }

    /**
     * Charges the cost last stored by updateCost; refresh does not change cost, so it stays at the
     * old level's price until updateCost runs again.
     */
    public void levelUp() {
        if (Game.getInstance().coins >= this.cost) {
            this.level++;
            refresh();
            Game.getInstance().coins -= this.cost;
        }
    }

    public void updateCost() {
        // With cost {100, 50} at level 2 this is 200; if skills[5] has a level and eff0Value 20,
        // it becomes 200 * 80 / 100 = 160.
        this.cost = this.costValues[0] + this.level * this.costValues[1];
        if (Game.getInstance().skills[5].level > 0) {
            this.cost = this.cost * (100 - Game.getInstance().skills[5].eff0Value) / 100;
        }
    }

    public void drawIcon(Graphics g, int x, int y, CachedImage iconSheet, CachedImage badgeStrip) {
        // Icons sit in 23-pixel cells: drawing the sheet offset by -skillId * 23 inside a 23x23
        // clip shows column skillId, and the row below for level 0. The badge strip has 15x12
        // cells, one per level.
        int srcX = -this.skillId * 23;
        int srcY = 0;
        if (this.level == 0) {
            srcY = -23;
        }
        iconSheet.drawClipped(g, x + srcX, y + srcY, 0, 0, x, y, 23, 23);
        if (this.level > 0) {
            badgeStrip.drawClipped(g, x - 2 - (this.level - 1) * 15, y + 13, 0, 0, x - 2, y + 13, 15, 12);
        }
    }

    public void drawName(Graphics g, int x, int y, int anchor, int areaX, int areaY, int areaWidth, int areaHeight) {
        StringBuffer displayName = new StringBuffer(this.name);
        // romanNumerals holds entries for levels 0 to 5; level 0 adds nothing.
        displayName.append(romanNumerals[this.level]);
        if (this.level >= 5) {
            displayName.append("[\u041c\u0410X]");
        }
        int textWidth = Game.getInstance().font.stringWidth(displayName.toString());
        // horizontally centred anchor
        if ((anchor | 1) == anchor) {
            x -= textWidth / 2;
        }
        GraphicsUtil.drawWrappedText(g, displayName.toString().toCharArray(), Game.getInstance().font,
                Constants.lineHeight, 0, 512, x, y, 0, areaX, areaY, areaWidth, areaHeight, 0x00DDC9FF, true, true, 0x003C291E);
    }

    public void drawDescription(Graphics g, int x, int y, int anchor, int areaX, int areaY, int areaWidth, int areaHeight) {
        String text;
        // Below level 5 the next level's effect is shown; at level 5 the current one.
        if (this.level < 5) {
            text = this.nextDescription;
        } else {
            text = this.description;
        }
        GraphicsUtil.drawWrappedText(g, text.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, areaWidth - (x - areaX) * 2, x, y, 0, areaX, areaY, areaWidth, areaHeight, 0x00FFFFFF, true, false, 0);
    }
}
