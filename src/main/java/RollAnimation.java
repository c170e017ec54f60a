/*
 * Plays a sequence of text lines, each optionally paired with an animated sprite, read from a
 * ResourceTable under keys built from an id. Each line cycles through fade in, a timed hold and
 * fade out, driven by repeated update calls, then advances to the next line until the last one
 * sets finished. The caller draws with fillBackground, drawSprite and drawText using the shared
 * fade level and current index, and may shorten a hold through onInput.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RollAnimation {

    private int state;
    private int index;
    private int frame;
    private AnimatedSprite[] sprites;
    private Vector texts;
    private Vector frames;
    private int fadeLevel;
    private long startTime;
    private int delay;
    public boolean finished;
    private boolean interruptible;
    private boolean hasSprites;

    /**
     * load must run before the first frame is read; with no lines, elementAt(0) throws.
     */
    public RollAnimation(int id, int delay, ResourceTable rt, boolean interruptible, boolean hasSprites) {
        this.delay = delay;
        this.state = 0;
        this.hasSprites = hasSprites;
        load(id, rt);
        this.index = 0;
        this.frame = ((Integer) this.frames.elementAt(this.index)).intValue();
        this.finished = false;
        this.interruptible = interruptible;
    }

    private void load(int id, ResourceTable rt) {
        if (this.hasSprites) {
            // Entries come in pairs, two paths per sprite, so five entries build two sprites and
            // the last entry is dropped.
            String[] spriteData = rt.getStringArray("roll" + id + ".sprite");
            if (spriteData.length > 1) {
                this.sprites = new AnimatedSprite[spriteData.length / 2];
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i] = new AnimatedSprite("/" + spriteData[i * 2], "/" + spriteData[i * 2 + 1]);
                }
            }
        }
        this.texts = new Vector();
        this.frames = new Vector();
        int step = 1;
        // Lines are read at consecutive keys from 1 upward; frames and texts stay parallel, one
        // entry per line.
        String[] lineData = rt.getStringArray("roll" + id + "." + step);
        while (lineData[0] != "-1") {
            // a line without a sprite index shows no sprite
            if (lineData.length == 1) {
                this.frames.addElement(new Integer(-1));
                this.texts.addElement(lineData[0]);
            } else {
                this.frames.addElement(Integer.valueOf(lineData[0]));
                this.texts.addElement(lineData[1]);
            }
            step++;
            lineData = rt.getStringArray("roll" + id + "." + step);
        }
    }

    /**
     * After this texts is null, so drawText and the fade-out step must not run again.
     */
    public void release() {
        if (this.hasSprites && this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i].release();
                this.sprites[i] = null;
            }
            this.sprites = null;
        }
        this.texts = null;
        this.frames = null;
    }

    public void fillBackground(Graphics g, int width, int height) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    public void drawSprite(Graphics g, int width, int height, int x, int y) {
        if (this.hasSprites && this.sprites != null && this.frame != -1) {
            this.sprites[this.frame].draw(g, x, y);
        }
    }

    public void drawText(Graphics g, int width, int height, Font font, int spacing, int x, int y) {
        // The wrap width leaves a margin of x on both sides, and fadeLevel is passed along so text
        // drawn mid-fade follows the current level.
        GraphicsUtil.drawWrappedText(g, ((String) this.texts.elementAt(this.index)).toCharArray(), font, spacing, 0,
                width - x * 2, x, y, 0, 0, 0, width, height, this.fadeLevel, true, false, 0);
    }

    public void update() {
        switch (this.state) {
            case 0:
                fadeIn();
                break;
            case 1:
                waitDelay();
                break;
            case 2:
                fadeOut();
                break;
        }
        // A sprite advances only while its frame is below frameCount - 2, so it stops and holds at
        // that frame instead of looping.
        if (this.hasSprites && this.sprites != null && this.frame != -1 && this.sprites[this.frame].getFrame() < this.sprites[this.frame].getFrameCount() - 2) {
            this.sprites[this.frame].tick();
        }
    }

    private void fadeIn() {
        // Each update adds 0x22 to every channel; after eight updates the sum passes 0xFFFFFF and
        // is clamped, and the hold timer starts.
        this.fadeLevel += 0x222222;
        if (this.fadeLevel >= 0xFFFFFF) {
            this.fadeLevel = 0xFFFFFF;
            this.startTime = System.currentTimeMillis();
            this.state = 1;
        }
    }

    private void waitDelay() {
        if (System.currentTimeMillis() >= this.startTime + this.delay) {
            this.state = 2;
        }
    }

    private void fadeOut() {
        // Eight updates bring 0xFFFFFF back to zero; then the next line starts fading in, or
        // finished is set after the last.
        this.fadeLevel -= 0x222222;
        if (this.fadeLevel <= 0) {
            this.fadeLevel = 0;
            this.state = 0;
            if (this.index < this.texts.size() - 1) {
                this.index++;
                this.frame = ((Integer) this.frames.elementAt(this.index)).intValue();
            } else {
                this.finished = true;
            }
        }
    }

    public void onInput(BitFlags flags, int bit1, int bit2) {
        // skipping ends the current wait immediately
        if (this.interruptible && (flags.isBitSet(bit1) || flags.isBitSet(bit2))) {
            // Backdating startTime makes waitDelay pass on the next update; during a fade it has
            // no lasting effect, since fadeIn resets startTime before the hold.
            this.startTime = System.currentTimeMillis() - this.delay;
        }
    }

}
