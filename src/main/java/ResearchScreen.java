/*
 * Shows a research screen where the player moves a cursor over a grid of skill icons and levels up
 * the selected skill. updateAll loads the art and points the cursor at the first slot. render
 * draws the coin count, every skill icon and the name, cost and description of the selected skill.
 * handleTouch changes the selection, buys a level, or switches to the HudManager scene. reset
 * releases the images that updateAll loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ResearchScreen extends Screen {
   /**
    * Created on first call to getInstance, so every caller shares one screen and its selection.
    */
   private static ResearchScreen instance;
   private CachedImage backgroundImage;
   private CachedImage iconImage;
   private int selectedIndex;
   private int detailY;
   /**
    * Loaded lazily and left loaded by reset, unlike the background and icon images, so it lasts
    * across visits.
    */
   private CachedImage numImage;
   // Two columns per row, three slots in each column
   private int[][] slotPositions = new int[][]{{9, 22}, {90, 22}, {9, 49}, {90, 49}, {9, 76}, {90, 76}, {9, 103}, {90, 103}};

   private ResearchScreen() {
   }

   public static ResearchScreen getInstance() {
      if(instance == null) {
         instance = new ResearchScreen();
      }

      return instance;
   }

   public CachedImage getNumImage() {
      if(this.numImage == null) {
         this.numImage = CachedImage.load("numInsane.png", false);
      }

      return this.numImage;
   }

   public void updateAll(Vector options) {
      this.backgroundImage = CachedImage.load("/bgResearch.png", false);
      this.iconImage = CachedImage.load("/iconResearch.png", false);
      if(this.numImage == null) {
         this.numImage = CachedImage.load("numInsane.png", false);
      }

      this.visible = true;
      this.selectedIndex = 0;
      // The cursor aims at the slot's top-left corner plus 18 pixels on each axis; handleTouch
      // uses the same offset.
      Cursor.getInstance().setTarget(this.slotX(this.selectedIndex) + 18, this.slotY(this.selectedIndex) + 18);
      // Top of the detail panel: the cost is drawn 4 pixels lower and the description one text
      // line lower.
      this.detailY = 136;
   }

   /**
    * Each run of three indices shares one slotPositions entry, spaced 27 pixels apart, so six
    * indices fill one visual row. For example, index 4 is in group 1 and gets x = 90 + 1 * 27 =
    * 117.
    */
   private int slotX(int index) {
      int group = index / 3;
      return this.slotPositions[group][0] + index % 3 * 27;
   }

   private int slotY(int index) {
      int group = index / 3;
      return this.slotPositions[group][1];
   }

   public void render(Graphics g) {
      g.setClip(0, 0, Constants.viewX, Constants.viewY);
      g.setColor(2828834);
      g.fillRect(0, 0, Constants.viewX, Constants.viewY);
      this.backgroundImage.drawClipped(g, 0, 0, 0, 0, 0, 0, Constants.viewX, Constants.viewY);
      GraphicsUtil.drawNumber(g, this.numImage.getImage(), Game.getInstance().coins, 0, 130, 3, -1, 1, 0, false, null, 0);

      int i;
      int x;
      for(i = 0; i < Game.getInstance().skills.length; ++i) {
         x = this.slotX(i);
         int y = this.slotY(i);
         Game.getInstance().skills[i].drawIcon(g, x, y, this.iconImage, Game.getInstance().badgeIcon);
      }

      Skill selectedSkill = Game.getInstance().skills[this.selectedIndex];
      selectedSkill.drawName(g, 14, this.detailY, 0, 10, 132, 156, 70);
      GraphicsUtil.drawNumber(g, this.numImage.getImage(), selectedSkill.cost, 0, 140, this.detailY + 4, -1, 1, 0, false, null, 0);
      selectedSkill.drawDescription(g, 14, this.detailY + (Constants.lineHeight + 1), 0, 10, 132, 156, 70);
      Game.getInstance().drawHud(g);
      Cursor.getInstance().paint(g);
   }

   public void tick() {
      Cursor.getInstance().moveTowardTarget();
   }

   public void handleTouch(BitFlags bits) {
      int maxSkills = Game.getInstance().skills.length;
      // Number of six-slot rows, rounded up: 20 skills give 19 / 6 + 1 = 4.
      int rows = (maxSkills - 1) / 6 + 1;
      boolean moveCursor = false;
      int newIndex;
      // Up wraps to the same column in the last row that has it. With 20 skills, index 2 becomes
      // -4, then 20, which is past the end, so it becomes 14.
      if(bits.isBitSet(3)) {
         this.selectedIndex -= 6;
         if(this.selectedIndex < 0) {
            this.selectedIndex += rows * 6;
            if(this.selectedIndex >= maxSkills) {
               this.selectedIndex -= 6;
            }
         }

         moveCursor = true;
      } else if(bits.isBitSet(4)) {
         // Down wraps to the top row. With 20 skills, index 17 becomes 23, then -1, then 5.
         this.selectedIndex += 6;
         if(this.selectedIndex > maxSkills - 1) {
            this.selectedIndex -= rows * 6;
            if(this.selectedIndex < 0) {
               this.selectedIndex += 6;
            }
         }

         moveCursor = true;
      } else if(bits.isBitSet(5)) {
         // left
         --this.selectedIndex;
         // Java's % keeps the sign, so -1 needs its own test. Adding 6 keeps the move inside the
         // current row, and the clamp below covers a short last row.
         if(this.selectedIndex % 6 == 5 || this.selectedIndex == -1) {
            this.selectedIndex += 6;
         }

         if(this.selectedIndex >= maxSkills) {
            this.selectedIndex = maxSkills - 1;
         }

         moveCursor = true;
      } else if(bits.isBitSet(6)) {
         // right
         ++this.selectedIndex;
         // Going right past the last skill jumps to the start of its row: index 19 becomes 20,
         // then 18. Landing on column 0 of a later row wraps back to that row's start.
         if(this.selectedIndex >= maxSkills) {
            this.selectedIndex = (this.selectedIndex - 1) / 6 * 6;
         } else if(this.selectedIndex % 6 == 0 && this.selectedIndex >= 6) {
            this.selectedIndex -= 6;
         }

         moveCursor = true;
      } else if(bits.isBitSet(2)) {
         // select action
         if(Game.getInstance().skills[this.selectedIndex].level < 5) {
            Game.getInstance().skills[this.selectedIndex].levelUp();
            if(this.selectedIndex == 5) {
               for(newIndex = 0; newIndex < Game.getInstance().skills.length; ++newIndex) {
                  Game.getInstance().skills[newIndex].updateCost();
               }
            }

            for(newIndex = 0; newIndex < Game.getInstance().unitConfigs.length; ++newIndex) {
               Game.getInstance().unitConfigs[newIndex].computeLife();
               Game.getInstance().unitConfigs[newIndex].computePrice();
               Game.getInstance().unitConfigs[newIndex].computeUpdateTime();
            }
         }
      } else if(bits.isBitSet(1)) {
         Game.getInstance().setScene(HudManager.getInstance(), null);
      }

      if(moveCursor) {
         Cursor.getInstance().setTarget(this.slotX(this.selectedIndex) + 18, this.slotY(this.selectedIndex) + 18);
      }

   }

   public void handleRelease(BitFlags bits) {
   }

   public void update() {
   }

   public void reset() {
      int index;
      for(index = 0; index < Game.getInstance().unitConfigs.length; ++index) {
         Game.getInstance().unitConfigs[index].releaseSprites();
      }

      for(index = 0; index < Game.getInstance().unitConfigs.length; ++index) {
         Game.getInstance().unitConfigs[index].releaseSprites();
      }

      Cursor.getInstance().resetTarget();
      // unload's return value is stored back into each field.
      this.backgroundImage = CachedImage.unload(this.backgroundImage);
      this.iconImage = CachedImage.unload(this.iconImage);
      this.visible = false;
      CachedImage.setFlipImages(false);
   }
}
