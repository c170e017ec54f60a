/*
 * A singleton dialog box that loads a speaker table and one talk script, then pages through the
 * script one line at a time. init stores the box metrics and reads both resources. start, which
 * must come after a load, derives characters per line and opens page 0. Each showPage prefixes the
 * speaker's name and counts wrapped lines; handleInput moves a scroll target down one line per
 * press and opens the next page once the lines are used, while updateScroll eases the drawn offset
 * toward that target.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog {

   public byte talkId;
   public int maxPage;
   public int pageIndex;
   public String currentText;
   private int charsPerPage;
   private int pageLines;
   private int targetScroll;
   private int scrollOffset;
   private int blinkTimer;
   private String talkKey;
   private boolean advancePending;
   private byte portraitCount;
   private byte currentSpeaker;
   private CachedImage[] portraits;
   private int boxWidth;
   private int boxHeight;
   private int charWidth;
   private int lineHeight;
   private String[][] speakers;
   private byte talkCount;
   private byte[] speakerIndex;
   private String[] pageTexts;
   private byte[] pageEffects;
   private boolean showPortraits;
   private static Dialog instance;
   private byte pageEffect;
   private boolean finished;

   public static Dialog getInstance() {
      if (instance == null) {
         instance = new Dialog();
      }
      return instance;
   }

   public void init(byte id, int charW, int lineH, int boxW, int boxH, boolean showPortrait, boolean start) {
      talkId = id;
      boxWidth = boxW;
      boxHeight = boxH;
      charWidth = charW;
      lineHeight = lineH;
      showPortraits = showPortrait;
      finished = false;
      talkKey = "talk." + id;
      loadData(id);
      if (start) {
         start();
      }
   }

   public boolean isFinished() {
      return finished;
   }

   private void loadData(byte talkId) {
      String fileName = "/t" + talkId + ".talk";
      long time = System.currentTimeMillis();

      try {
         // talk.info holds a speaker count, then for each speaker a string count and that many UTF
         // strings, then a final talk count byte. Element 0 of a speaker is its name, and element
         // 2, if present, is its portrait path.
         InputStream speakerStream = instance.getClass().getResourceAsStream("/talk.info");
         DataInputStream speakerInput = new DataInputStream(speakerStream);
         byte speakerCount = speakerInput.readByte();
         speakers = new String[speakerCount][];

         for (int i = 0; i < speakerCount; i++) {
            speakers[i] = new String[speakerInput.readByte()];

            for (int j = 0; j < speakers[i].length; j++) {
               speakers[i][j] = speakerInput.readUTF();
            }
         }

         talkCount = speakerInput.readByte();
         speakerInput.close();
         speakerStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // The script file is /t<id>.talk, so id 3 reads /t3.talk; each page is a speaker index
         // byte, a UTF text and an effect byte.
         InputStream dataStream = instance.getClass().getResourceAsStream(fileName);
         DataInputStream dataInput = new DataInputStream(dataStream);
         byte pageCount = dataInput.readByte();
         speakerIndex = new byte[pageCount];
         pageTexts = new String[pageCount];
         pageEffects = new byte[pageCount];

         for (int k = 0; k < pageCount; k++) {
            speakerIndex[k] = dataInput.readByte();
            pageTexts[k] = dataInput.readUTF();
            pageEffects[k] = dataInput.readByte();
         }

         dataInput.close();
         dataStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void start() {
      // Characters per wrapped line; a box 200 wide with characters 8 wide gives 25.
      charsPerPage = boxWidth / charWidth;
      maxPage = pageTexts.length - 1;
      pageIndex = 0;
      portraitCount = (byte)speakers.length;
      // One lazily filled portrait slot per speaker, indexed by the page's speaker byte.
      portraits = new CachedImage[portraitCount];
      resetPage();
      showPage();
   }

   private void resetPage() {
      currentText = null;
      pageLines = 0;
      pageEffect = 0;
   }

   private void showPage() {
      currentText = pageTexts[pageIndex];
      currentSpeaker = speakerIndex[pageIndex];
      String name = speakers[currentSpeaker][0];
      pageEffect = pageEffects[pageIndex];
      // Each speaker's portrait is loaded at most once, and only when its entry has a third
      // string.
      if (showPortraits && portraits[currentSpeaker] == null) {
         try {
            if (speakers[currentSpeaker].length > 2) {
               portraits[currentSpeaker] = CachedImage.load(speakers[currentSpeaker][2], true);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      currentText = name + ":" + currentText;
      // Ceiling division: with 25 characters per line, a 50 character text gives 2 lines and a 51
      // character text gives 3.
      if (currentText.length() % charsPerPage == 0) {
         pageLines = currentText.length() / charsPerPage;
      } else {
         pageLines = currentText.length() / charsPerPage + 1;
      }

      targetScroll = 0;
      scrollOffset = 0;
   }

   public void paint(Graphics g, int x, int y, Font font, int textColor, boolean outline, int outlineColor) {
      if (currentText != null) {
         // The text origin is moved up by scrollOffset, while x, y, boxWidth and boxHeight are
         // passed unchanged as a second rectangle.
         GraphicsUtil.drawWrappedText(
            g,
            currentText.toCharArray(),
            font,
            lineHeight,
            0,
            charsPerPage * charWidth,
            x,
            y - scrollOffset,
            0,
            x,
            y,
            boxWidth,
            boxHeight,
            textColor,
            true,
            outline,
            outlineColor
         );
      }
   }

   public void paintPortrait(Graphics g, int x, int y) {
      if (showPortraits && portraits != null && portraits[currentSpeaker] != null) {
         // Anchor 40 is Graphics.RIGHT | BOTTOM, so x and y give the portrait's lower right
         // corner.
         portraits[currentSpeaker].drawImage(g, x, y, 40);
      }
   }

   public void updateScroll() {
      if (scrollOffset < targetScroll) {
         // Moves half the remaining gap on each call, at least 1 pixel; a gap of 20 gives offsets
         // 10, 15, 17, 18, 19 and 20.
         int step = (targetScroll - scrollOffset) / 2;
         if (step < 1) {
            step = 1;
         }

         scrollOffset += step;
      } else if (scrollOffset > targetScroll) {
         int step = (scrollOffset - targetScroll) / 2;
         if (step < 1) {
            step = 1;
         }

         scrollOffset -= step;
      } else {
         // When settled, blinkTimer cycles from 5 down to 0 and back to 5.
         blinkTimer--;
         if (blinkTimer < 0) {
            blinkTimer = 5;
         }
      }
   }

   /**
    * Each press adds lineHeight to the scroll target and uses up one line. At the last page it only
    * sets finished and keeps the page.
    */
   public void handleInput(BitFlags input, int idx0, int idx1) {
      if (input.isBitSet(idx0) || input.isBitSet(idx1)) {
         targetScroll += lineHeight;
         pageLines--;
         if (pageLines <= 0) {
            if (pageIndex < maxPage) {
               pageIndex++;
               advancePending = true;
            } else {
               finished = true;
            }
         }

         // A new page resets both scroll values to 0 through showPage, so its text starts at the
         // top.
         if (advancePending) {
            resetPage();
            showPage();
            advancePending = false;
         }
      }
   }

   public void release(boolean clearPortraits) {
      if (clearPortraits && portraits != null) {
         for (int i = 0; i < portraits.length; i++) {
            if (portraits[i] != null) {
               portraits[i] = CachedImage.unload(portraits[i]);
            }
         }

         portraits = null;
      }

      currentText = null;
      // The page data is dropped, so init must run again before start.
      speakers = null;
      pageTexts = null;
   }
}
