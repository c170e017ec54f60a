/*
 * Tracks achievement medals, each with a level from 0 (locked) up to 5 and two effect values that
 * grow linearly with that level from per-medal tables read out of a ResourceTable. Game-wide
 * statistics live in static fields shared by all medals and are written and read as one block by
 * saveStats and loadStats, while each medal stores only its own level byte. checkUnlock compares
 * the statistic tied to a medal's index against effect0 and, when it is reached, raises the level,
 * recomputes the effects and posts a HUD message. The effects and their texts depend on the level,
 * so updateEffects has to run after every level change, as the constructor, loadLevel and
 * checkUnlock do.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Medal {

    private int index;
    private String medalName;
    private String medalInfo;
    private String effectText;
    private String nextEffectText;
    public byte level;
    public int[] effect0Values;
    public int[] effect1Values;
    public int effect0;        //current value of first effect
    public int effect1;        //current value of second effect
    public static int enemiesKilled;
    public static int coinsCollected;
    public static int jumps;
    public static int distanceRun;
    public static int itemsUsed;
    public static int bossesDefeated;
    public static int levelsCleared;
    public static int deaths;
    /**
     * Three rows of two ints, saved and loaded row by row after the eight single counters.
     */
    public static int counters[][] = new int[3][2];
    /**
     * Indexed by level, so level 0 appends nothing to the name and levels 1 to 5 get a numeral.
     */
    private static final String romanNumerals[] = {"", "I","II","III","IV","V" };


    /**
     * Keys are built from the index, for example "medal3.name", and level is still 0 here, so the
     * first effects are the level 0 values.
     */
    public Medal(int index, ResourceTable bundle) {
        this.index = index;
        medalName = bundle.getString("medal"+index+".name");
        medalInfo = bundle.getString("medal"+index+".info");
        effect0Values = bundle.getIntArray("medal"+index+".eff0");
        effect1Values = bundle.getIntArray("medal"+index+".eff1");
        updateEffects();
    }

    /**
     * The write order is the format: eight ints and then the six counter ints, 14 ints in all, and
     * loadStats must read them in the same order.
     */
    public static void saveStats(DataOutputStream output) throws Exception {
        output.writeInt(enemiesKilled);
        output.writeInt(coinsCollected);
        output.writeInt(jumps);
        output.writeInt(distanceRun);
        output.writeInt(itemsUsed);
        output.writeInt(bossesDefeated);
        output.writeInt(levelsCleared);
        output.writeInt(deaths);

        for(int i=0;i<counters.length;i++) {
            for(int j=0;j<counters[i].length;j++) {
                output.writeInt(counters[i][j]);
            }
        }
    }
    /**
     * Expects exactly the 14 ints that saveStats wrote.
     */
    public static void loadStats(DataInputStream input) throws Exception {
        enemiesKilled = input.readInt();
        coinsCollected = input.readInt();
        jumps = input.readInt();
        distanceRun = input.readInt();
        itemsUsed = input.readInt();
        bossesDefeated = input.readInt();
        levelsCleared = input.readInt();
        deaths = input.readInt();

        for(int i=0;i<counters.length;i++) {
            for(int j=0;j<counters[i].length;j++) {
                counters[i][j] = input.readInt();
            }
        }
    }

    /**
     * Each effect is base plus step times level when its table has at least two entries, and 0
     * otherwise; with eff0 of 100,50 at level 2, effect0 is 100+50*2 = 200.
     */
    public void updateEffects() {
        if(effect0Values.length > 1) {
            effect0 = effect0Values[0] + effect0Values[1]*level;
        }
        else {
            effect0 = 0;
        }
        if(effect1Values.length > 1) {
            effect1 = effect1Values[0] + effect1Values[1]*level;
        }
        else {
            effect1 = 0;
        }
        effectText = GraphicsUtil.replaceFirst(medalInfo, "eff0", effect0+"");
        effectText = GraphicsUtil.replaceFirst(effectText, "eff1", effect1+"");

        // The second text uses the values one level lower, which are the threshold just met; with
        // 100,50 at level 1 it shows 100, and at level 0 it shows 50.
        int prevLevel = level-1;
        int localEffect0;
        if(effect0Values.length > 1) {
            localEffect0 = effect0Values[0]+effect0Values[1]*prevLevel;
        }
        else {
            localEffect0 = 0;
        }
        int localEffect1;
        if(effect1Values.length > 1) {
            localEffect1 = effect1Values[0]+effect1Values[1]*prevLevel;
        }
        else {
            localEffect1 = 0;
        }
        nextEffectText = GraphicsUtil.replaceFirst(medalInfo, "eff0", localEffect0 +"");
        nextEffectText = GraphicsUtil.replaceFirst(nextEffectText, "eff1", localEffect1 +"");
    }

    public void saveLevel(DataOutputStream output) throws Exception {
        output.writeByte(level);
    }
    /**
     * The level is read back as a single byte, and the effects and texts are rebuilt from it.
     */
    public void loadLevel(DataInputStream input) throws Exception {
        level = input.readByte();
        updateEffects();
    }


    /**
     * Each badge sits in a 34-pixel-wide column of the full image, so the image is drawn shifted
     * left by index*34 and clipped to the 34x38 box at x,y; for index 3 the image is drawn at
     * x-102.
     */
    public void drawBadge(Graphics g, int x, int y, CachedImage fullBadge, CachedImage goldPips) {
        int sx = -(index*34);
        int sy = 0;
        if(level>0) {
            fullBadge.drawClipped(g, x+sx, y+sy, 0, 0, x, y, 34, 38);
            // The pip strip is shifted left 15 pixels per level above 1 and clipped to a 15x12
            // box, so the level picks which pip frame shows.
            goldPips.drawClipped(g, x+2-15*(level-1), y+25, 0, 0, x+2, y+25, 15, 12);
        }
        else {
            // The clip is reset to the whole view first, so a clip left over from earlier drawing
            // does not cut off the locked icon.
            g.setClip(0,0,Constants.viewX,Constants.viewY);
            Game.getInstance().lockedMedalIcon.drawImage(g, x, y, 0);
        }

    }
    /**
     * Draws nothing for a locked medal; the width is measured on the name with its numeral, the
     * same string that is drawn.
     */
    public void drawName(Graphics g, int x, int y, int alignment, int paneX, int paneY, int width, int height) {
        if(level > 0) {
            int stringWidth = Game.getInstance().font.stringWidth(medalName+romanNumerals[level]);

        //if centered, adjust x position
            if((alignment|Graphics.HCENTER) == alignment) {
                // The OR leaves the value unchanged only when the HCENTER bit is already set, and
                // in that case the text starts half its width to the left of x.
                x -= stringWidth/2;
            }


            GraphicsUtil.drawWrappedText(g,
                                          (medalName+romanNumerals[level]).toCharArray(),
                                          Game.getInstance().font,
                                          Constants.lineHeight,
                                          0,
                                          512,//using pixel limit, not char limit
                                          x, y, 0,
                                          paneX, paneY, width, height, 0xDDC9FF, true, true, 0x3C291E);//draw dialog text

        }




    }

    /**
     * The wrap width is the pane width minus a margin of x-paneX on each side; with width 200 and
     * x 10 pixels into the pane, lines wrap at 180 pixels.
     */
    public void drawInfo(Graphics g, int x, int y, int alignment, int paneX, int paneY, int width, int height) {
        if(level > 0) {
            GraphicsUtil.drawWrappedText(g,
                                          nextEffectText.toCharArray(),
                                          Game.getInstance().font,
                                          Constants.lineHeight,
                                          0,
                                          (width-(x-paneX)*2),//using pixel limit, not char limit
                                          x, y, 0,
                                          paneX, paneY, width, height, 0xFFFFFF, true, false, 0x0);//draw dialog text

        }

    }

    /**
     * Raises the level by at most one per call, and the level<5 test keeps it within the numeral
     * table.
     */
    public void checkUnlock() {
        boolean isUnlocked = false;
        if(index == 0) {
          if(distanceRun >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 1) {
          if(coinsCollected >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 2) {
          if(jumps >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 3) {
          if(enemiesKilled >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 4) {
          if(itemsUsed >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 5) {
          if(bossesDefeated >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 6) {
            // Medals 6 to 8 and 11 to 13 compare the sum of three skill levels against effect0.
            if(Game.getInstance().skills[6].level+Game.getInstance().skills[7].level+Game.getInstance().skills[8].level >= effect0 && level < 5) {
            isUnlocked = true;
          }
        }
        else if(index == 7) {
            if(Game.getInstance().skills[9].level+Game.getInstance().skills[10].level+Game.getInstance().skills[11].level >= effect0 && level < 5) {
            isUnlocked = true;
          }
        }
        else if(index == 8) {
            if(Game.getInstance().skills[12].level+Game.getInstance().skills[13].level+Game.getInstance().skills[14].level >= effect0 && level < 5) {
            isUnlocked = true;
          }
        }
        else if(index == 9) {
          if(levelsCleared >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 10) {
          if(deaths >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 11) {
          if(Game.getInstance().skills[15].level+Game.getInstance().skills[16].level+Game.getInstance().skills[17].level >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 12) {
          if(Game.getInstance().skills[18].level+Game.getInstance().skills[19].level+Game.getInstance().skills[20].level  >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 13) {
          if(Game.getInstance().skills[21].level+Game.getInstance().skills[22].level+Game.getInstance().skills[23].level  >= effect0 && level < 5) {
              isUnlocked = true;
          }
        }
        else if(index == 14) { //every other medal must reach the required level
          boolean allbronze = true;
          // Checks medals 0 to 13 only; a single medal below effect0 keeps this one locked.
          for(int i=0;i<14;i++) {
              Medal testMedal = ((Medal)Game.getInstance().medals.elementAt(i));
              if(testMedal.level < effect0) {
                  allbronze = false;
              }
          }

          if(allbronze && level < 5) {
              isUnlocked = true;
          }
        }

        // Raising the level before updateEffects moves effect0 up to the next threshold, from 100
        // to 150 with a table of 100,50, and the message shows the new numeral.
        if(isUnlocked) {
            level++;
            updateEffects();
            HudManager.getInstance().addMessageWithColor(Game.getInstance().config.getString("lock.achieve")+medalName+romanNumerals[level], index);
        }

    }
}
