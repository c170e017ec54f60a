/*
 * Wraps one AnimatedSprite that is built lazily in one of three ways chosen by the constructor:
 * from a main path and a fallback, from another sprite, or from a name prefix and an image. Each
 * public operation first calls getResource, which builds the sprite if none exists. So release can
 * drop the sprite, and the next call rebuilds it from the same stored inputs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

   private AnimatedSprite resource;
   private String altName;
   private String path;
   private Image image;
   private AnimatedSprite sourceResource;
   /**
    * Picks the branch in ensureCreated: 0 for path and fallback, 1 for the source sprite, 2 for
    * prefix and image.
    */
   private int mode;

   public Animation(AnimatedSprite sourceResource, boolean loadNow) {
      this.sourceResource = sourceResource;
      mode = 1;
      if (loadNow) {
         ensureCreated();
      }
   }

   public Animation(String mainPath, String fallback, boolean loadNow) {
      altName = fallback;
      path = mainPath;
      mode = 0;
      if (loadNow) {
         ensureCreated();
      }
   }

   public Animation(String namePrefix, Image sprite, boolean loadNow) {
      image = sprite;
      path = namePrefix;
      mode = 2;
      if (loadNow) {
         ensureCreated();
      }
   }

   private void ensureCreated() {
      // Building only when null keeps repeated calls from replacing a live sprite.
      if (resource == null) {
         switch (mode) {
            case 0:
               resource = new AnimatedSprite(path, altName);
               break;
            case 1:
               resource = new AnimatedSprite(sourceResource);
               break;
            case 2:
               resource = new AnimatedSprite(path, image);
         }
      }
   }

   public AnimatedSprite getResource() {
      ensureCreated();
      return resource;
   }

   public void release() {
      if (resource != null) {
         resource.release();
         // Clearing the field lets the next getResource call build a fresh sprite.
         resource = null;
      }
   }

   public void draw(Graphics g, int x, int y) {
      getResource().draw(g, x, y);
   }

   public void tick() {
      getResource().tick();
   }

   public void setFlag(boolean flag) {
      getResource().setFlag(flag);
   }

   public void setFrame(int frame) {
      getResource().setFrame(frame);
   }

   public boolean isFinished() {
      return getResource().isFinished();
   }

   public int getFrame() {
      return getResource().getFrame();
   }

   public int getFrameCount() {
      return getResource().getFrameCount();
   }

   public int getLength() {
      return getResource().getLength();
   }

   public int getSequence() {
      return getResource().getSequence();
   }

   public void seekTo(int layer) {
      getResource().seekTo(layer);
   }
}
