/*
 * A singleton loading screen with fade transitions, a ten-cell spinner, optional scrolling story
 * text and a done button. updateAll reads whether text is shown and which chapter and line to
 * load, then loads the images and lays out the text. canStart and isReady time the fade in and
 * fade out over 800 ms by sizing the squares of a checkerboard. loadStep advances the spinner and
 * scroll, and the key handlers switch between auto and manual scrolling. reset unloads the images,
 * clears the text choice and resumes what updateAll suspended.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends ThreadedScene {

   private static LoadingScreen instance;
   private byte stripeSize;
   private long fadeStart;
   private long fadeOutStart;
   private CachedImage spinnerImage;
   private int spinnerFrame;
   private boolean hasText;
   private int chapter;
   private int lineNo;
   private CachedImage frameImage;
   private CachedImage doneImage;
   private CachedImage extraImage;
   private int textY;
   private int lineCount;
   private String textBody;
   private Animation loader;
   private boolean autoScroll;
   private long scrollDelay = 200L;
   private long lastScrollTime;
   private boolean scrollingUp;
   private boolean scrollingDown;

   private LoadingScreen() {
   }

   public static LoadingScreen getInstance() {
      if (instance == null) {
         instance = new LoadingScreen();
      }
      return instance;
   }

   public void updateAll(Vector args) {
      // Only a three-element list changes the text choice; otherwise the previous choice stands,
      // and reset clears that to no text.
      if (args != null && args.size() == 3) {
         hasText = (Boolean) args.elementAt(0);
         if (hasText) {
            chapter = (Integer) args.elementAt(1);
            lineNo = (Integer) args.elementAt(2);
         }
      }

      fadeStart = 0L;
      fadeOutStart = 0L;
      stripeSize = 0;
      spinnerFrame = 0;
      spinnerImage = CachedImage.load("buttonLoading.png", false);
      if (spinnerImage == null) {
         // A second load is tried when the first returns null.
         spinnerImage = CachedImage.load("buttonLoading.png", false);
      }

      if (doneImage == null) {
         doneImage = CachedImage.load("buttonLoadingDone.png", false);
      }

      if (hasText) {
         textY = Constants.panelX;
         textBody = Game.getInstance().config.getString("e" + chapter + ".l" + lineNo + ".txt");
         if (textBody != null) {
            // Lines are counted at the same width used for drawing, so the scroll limits match the
            // drawn text.
            lineCount = GraphicsUtil.countLines(textBody.toCharArray(), Game.getInstance().font, 0, Constants.viewX - Constants.slotCount * 2);
         }

         autoScroll = true;
         // Balanced by resume() in reset.
         suspend();
      }

      // Runs after the text setup, so textY ends at the reset panelX of 8 rather than the earlier
      // value.
      resetLayout();
   }

   private void resetLayout() {
      Constants.panelX = 8;
      textY = Constants.panelX;
      // For viewY 320, panelY becomes 320 - 8 - 30 = 282.
      Constants.panelY = Constants.viewY - Constants.panelX - 30;
   }

   public void onReady() {
      // Hands the game's current screen over to overlay.
      Game.getInstance().currentScreen = overlay;
   }

   public void drawPhase0(Graphics g) {
      drawCheckerboard(g);
   }

   public void drawPhase1(Graphics g) {
      paintText(g);
      // Each cell is clipped to halfWidth, so the left half of the image normally shows; the
      // active cell is drawn halfWidth further left and shows the right half.
      int halfWidth = spinnerImage.getImage().getWidth() / 2;
      // Centers ten cells with nine 4 pixel gaps; with halfWidth 12 on a view 240 wide, startX is
      // 120 - 78 = 42.
      int startX = Constants.viewX / 2 - (halfWidth * 10 + 36) / 2;

      for (int i = 0; i < 10; i++) {
         g.setClip(startX + (halfWidth + 4) * i, Constants.viewY - 21, halfWidth, halfWidth);
         int xOffset = 0;
         if (spinnerFrame == i) {
            xOffset = -halfWidth;
         }

         try {
            spinnerImage.drawImage(g, startX + (halfWidth + 4) * i + xOffset, Constants.viewY - 21, 0);
         } catch (Exception e) {
            System.out.println("loading paint error");
         }
      }
   }

   public void drawPhase2(Graphics g) {
      paintText(g);
      g.setClip(0, 0, Constants.viewX, Constants.viewY);
      // Anchor 17 is Graphics.HCENTER | TOP.
      doneImage.drawImage(g, Constants.viewX / 2, Constants.viewY - 25, 17);
   }

   private void paintText(Graphics g) {
      g.setClip(0, 0, Constants.viewX, Constants.viewY);
      g.setColor(0);
      g.fillRect(0, 0, Constants.viewX, Constants.viewY);
      if (hasText) {
         if (textBody != null) {
            GraphicsUtil.drawWrappedText(
               g,
               textBody.toCharArray(),
               Game.getInstance().font,
               Constants.lineHeight,
               0,
               Constants.viewX - Constants.slotCount * 2,
               Constants.slotCount,
               textY,
               0,
               Constants.slotCount,
               Constants.panelX,
               Constants.viewX - Constants.slotCount * 2,
               Constants.panelY,
               16777215,
               true,
               false,
               0
            );
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, Constants.viewX, Constants.viewY);
      }
   }

   public void drawPhase3(Graphics g) {
      drawCheckerboard(g);
   }

   private void drawCheckerboard(Graphics g) {
      g.setClip(0, 0, Constants.viewX, Constants.viewY);
      g.setColor(0);

      for (int x = 0; x < Constants.viewX; x += 32) {
         for (int y = 0; y < Constants.viewY; y += 32) {
            // In odd-parity 32 pixel cells a black square grows from the top left corner, and in
            // even ones from the bottom right. At stripeSize 32 the whole screen is black, and at
            // 0 nothing is filled.
            if ((x / 32 + y / 32) % 2 == 1) {
               g.fillRect(x, y, stripeSize, stripeSize);
            } else {
               g.fillRect(x + (32 - stripeSize), y + (32 - stripeSize), stripeSize, stripeSize);
            }
         }
      }
   }

   public boolean canStart() {
      // The first call starts the clock; at 400 ms stripeSize is 400 * 32 / 800 = 16.
      if (fadeStart == 0L) {
         fadeStart = System.currentTimeMillis();
      }

      long elapsed = System.currentTimeMillis() - fadeStart;
      if (elapsed >= 800L) {
         return true;
      } else {
         stripeSize = (byte)((int)(elapsed * 32L / 800L));
         return false;
      }
   }

   public void loadStep() {
      spinnerFrame++;
      if (spinnerFrame > 9) {
         spinnerFrame = 0;
      }

      updateScroll();
   }

   private void updateScroll() {
      // With lineHeight per line, the last line stops at panelX. Auto scroll moves 1 px per
      // 200 ms. Held keys move 4 px per step, and the top limit is panelX + 4.
      if (autoScroll && textY > Constants.panelX - (lineCount - 1) * Constants.lineHeight && System.currentTimeMillis() - lastScrollTime >= scrollDelay) {
         textY--;
         lastScrollTime = System.currentTimeMillis();
      }

      if (scrollingDown && textY <= Constants.panelX + 4) {
         textY += 4;
         if (textY > Constants.panelX + 4) {
            textY = Constants.panelX + 4;
         }
      }

      // With panelX 8, five lines and lineHeight 16, the upward limit is 8 - 64 = -56.
      if (scrollingUp && textY > Constants.panelX - (lineCount - 1) * Constants.lineHeight) {
         textY -= 4;
         if (textY < Constants.panelX - (lineCount - 1) * Constants.lineHeight) {
            textY = Constants.panelX - (lineCount - 1) * Constants.lineHeight;
         }
      }
   }

   public boolean finishLoading() {
      updateScroll();
      // Its result is always false; it only advances the scroll.
      return false;
   }

   public boolean isReady() {
      // Same clock idea reversed: the squares shrink from 32 to 0, so at 200 ms stripeSize is 600
      // * 32 / 800 = 24.
      if (fadeOutStart == 0L) {
         fadeOutStart = System.currentTimeMillis();
      }

      long elapsed = System.currentTimeMillis() - fadeOutStart;
      if (elapsed >= 800L) {
         return true;
      } else {
         stripeSize = (byte)((int)((800L - elapsed) * 32L / 800L));
         return false;
      }
   }

   /**
    * Clears text flags, so a later updateAll without args shows no text.
    */
   public void reset() {
      spinnerImage = CachedImage.unload(spinnerImage);
      if (frameImage != null) {
         frameImage = CachedImage.unload(frameImage);
      }

      if (extraImage != null) {
         extraImage = CachedImage.unload(extraImage);
      }

      if (loader != null) {
         loader.getResource().release();
         loader = null;
      }

      if (doneImage != null) {
         doneImage = CachedImage.unload(doneImage);
      }

      hasText = false;
      chapter = 0;
      lineNo = 0;
      resume();
   }

   public void handleTouch(BitFlags input) {
      if (hasText) {
         // Only one action per event, checked in order: bit 3 scrolls down, bit 4 scrolls up, and
         // bit 2 finishes only in phase 2. Either scroll key stops auto scroll.
         if (input.isBitSet(3)) {
            scrollingDown = true;
            autoScroll = false;
         } else if (input.isBitSet(4)) {
            scrollingUp = true;
            autoScroll = false;
         } else if (input.isBitSet(2) && phase == 2) {
            finish();
            overlay.update();
         }
      }
   }

   public void handleRelease(BitFlags input) {
      // Any non-empty release stops both manual directions and restores auto scroll.
      if (!input.isEmpty()) {
         scrollingDown = false;
         scrollingUp = false;
         autoScroll = true;
      }
   }

   public void update() {
   }
}
