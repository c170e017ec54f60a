/*
 * Keeps one CachedImage per resource path in a shared static Hashtable, so repeated loads of a
 * path return the same object. Decoding can be deferred: the image is decoded at creation when
 * forced, or else on first draw or getImage. unload drops only the decoded Image while the cache
 * entry stays, so the next use decodes it again.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CachedImage {

    public static boolean flipImages;

    private String path;
    private Image image;
    private boolean isPacked;

    public static Hashtable cache = new Hashtable();

    /**
     * Prefixing a slash makes "a.png" and "/a.png" share one entry. A failed decode still caches
     * an object, and its image is retried on first use.
     */
    public static CachedImage load(String path, boolean force) {
        if (cache == null) {
            cache = new Hashtable();
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        CachedImage cached = (CachedImage) cache.get(path);
        if (cached == null) {
            cache.put(path, create(path, force));
            return (CachedImage) cache.get(path);
        }
        return cached;
    }

    public static void setFlipImages(boolean val) {
        flipImages = val;
    }

    public static CachedImage unload(CachedImage cachedImage) {
        if (cachedImage != null) {
            cachedImage.image = null;
        }
        return cachedImage;
    }

    private static CachedImage create(String path, boolean force) {
        CachedImage ci = new CachedImage();
        try {
            ci.path = path;
            ci.isPacked = false;
            if (force) {
                // With 50000 bytes or less free, a collection runs first to make room for the
                // decoded image.
                if (Runtime.getRuntime().freeMemory() <= 50000L) {
                    System.gc();
                }
                ci.image = Image.createImage(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ci;
    }

    /**
     * The clip stays set after the call, so later drawing on g is clipped too.
     */
    public void drawClipped(Graphics g, int x, int y, int anchor, int transform, int clipX, int clipY, int clipWidth, int clipHeight) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawImage(g, x, y, anchor, transform);
    }

    private void ensureLoaded() {
        if (this.image == null) {
            if (this.isPacked) {
                this.image = ImageLoader.loadImage(this.path);
            } else {
                try {
                    this.image = Image.createImage(this.path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void drawImage(Graphics g, int x, int y, int anchor, int transform) {
        ensureLoaded();
        // Only in this mode is transform applied, through drawRegion over the whole image;
        // otherwise it is ignored.
        if (flipImages) {
            g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform, x, y, anchor);
        } else {
            g.drawImage(this.image, x, y, anchor);
        }
    }

    public void drawImage(Graphics g, int x, int y, int anchor) {
        drawImage(g, x, y, anchor, 0);
    }

    public Image getImage() {
        ensureLoaded();
        return this.image;
    }

}
