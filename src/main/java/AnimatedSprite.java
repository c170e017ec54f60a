import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one PNG sheet and played as timed sequences. A .sprite file is binary, every
 * field a big-endian short: frameCount, then per frame {x, y, w, h, anchorX, anchorY}; then
 * sequenceCount, then per sequence stepCount and per step {frameIndex, durationMs}. The anchor is
 * the point of the frame placed at draw's x and y. Parsed files are cached by path; copies share
 * the tables and the image but keep their own sequence, step and timer.
 */
public class AnimatedSprite {

    /**
     * Maps a resource path to {frames, sequences}. Every sprite built from the same path holds
     * these same arrays, so changing one changes them all.
     */
    private static Hashtable cache = new Hashtable();
    private short[][] frames;
    // Per sequence: frame, ms, frame, ms, ...
    private short[][] sequences;
    private Image image;
    private int sequence;
    private int step;
    private int duration;
    private long frameStart;
    private boolean active = true;
    private boolean playing = true;

    public AnimatedSprite(String spritePath, String imagePath) {
        loadTables(spritePath);
        try {
            image = Image.createImage(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public AnimatedSprite(String spritePath, Image image) {
        loadTables(spritePath);
        this.image = image;
    }

    /**
     * The copy starts at sequence 0 and step 0, with the timer not started and both switches on,
     * whatever state the source is in.
     */
    public AnimatedSprite(AnimatedSprite source) {
        frames = source.frames;
        sequences = source.sequences;
        image = source.image;
    }

    private void loadTables(String path) {
        short[][][] tables = (short[][][]) cache.get(path);
        // A read that throws leaves the path out of the cache, so the next load reads the file
        // again. Any table not read by then stays null.
        if (tables == null) {
            tables = new short[2][][];
            try {
                DataInputStream in = new DataInputStream(AnimatedSprite.class.getResourceAsStream(path));
                tables[0] = new short[in.readShort()][6];
                for (int i = 0; i < tables[0].length; i++) {
                    for (int j = 0; j < 6; j++) {
                        tables[0][i][j] = in.readShort();
                    }
                }
                tables[1] = new short[in.readShort()][];
                for (int i = 0; i < tables[1].length; i++) {
                    // Two shorts per step, so a sequence of 3 steps gives 6 entries.
                    tables[1][i] = new short[in.readShort() * 2];
                    for (int j = 0; j < tables[1][i].length; j++) {
                        tables[1][i][j] = in.readShort();
                    }
                }
                in.close();
                cache.put(path, tables);
            } catch (Exception e) {
                System.out.println("sprite load error: " + path);
                e.printStackTrace();
            }
        }
        frames = tables[0];
        sequences = tables[1];
    }

    /**
     * Sprites already built keep their tables; the next load of a path reads the file again.
     */
    public static void clearCache() {
        cache.clear();
    }

    public void release() {
        // The cache still holds the tables, and other copies keep theirs.
        frames = null;
        sequences = null;
        image = null;
    }

    public void draw(Graphics g, int x, int y) {
        if (active) {
            // The anchor is subtracted, so a frame with anchor (8, 16) drawn at (100, 50) has its
            // top-left corner at (92, 34).
            short[] f = frames[sequences[sequence][step * 2]];
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves at most one step per call, wrapping at the end of the sequence. The first call after
     * a restart only starts the timer.
     */
    public void tick() {
        if (!active || !playing) {
            return;
        }
        long now = System.currentTimeMillis();
        // Zero marks a timer not yet started. setFrame and seekTo set it back to zero.
        if (frameStart == 0) {
            frameStart = now;
        } else if (now - frameStart >= (duration > 0 ? duration : sequences[sequence][step * 2 + 1])) {
            step = (step + 1) % getLength();
            // The new step is timed from now, not from when the old one was due, so a late tick
            // pushes back every later step.
            frameStart = now;
        }
    }

    /**
     * The play switch: false freezes tick. Callers also read it as "shown".
     */
    public void setFlag(boolean flag) {
        playing = flag;
    }

    public boolean isFinished() {
        // Returns the play switch that setFlag stores, not whether the sequence has reached its
        // end.
        return playing;
    }

    public void setFrame(int frame) {
        // The value is a step of the current sequence, not a frame index, and it is not checked
        // against getLength.
        step = frame;
        frameStart = 0;
    }

    public int getFrame() {
        return step;
    }

    public int getFrameCount() {
        return getLength();
    }

    /**
     * The number of steps in the current sequence.
     */
    public int getLength() {
        return sequences[sequence].length / 2;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Seeking the current sequence does nothing, so it can be called on every tick.
     */
    public void seekTo(int s) {
        if (s != sequence) {
            sequence = s;
            step = 0;
            frameStart = 0;
            duration = 0;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only hides the sprite and rewinds the step. The play switch, sequence and timer keep their
     * values.
     */
    public void stop() {
        active = false;
        step = 0;
    }

    /**
     * Every step of the current sequence lasts ms until the sequence changes.
     */
    public void setDuration(int ms) {
        duration = ms;
    }
}
