/*
 * Base for screens: a visible flag, start and stop hooks that do nothing by default, and abstract
 * update, render, reset, tick and touch handlers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public boolean visible;

    public void start() {
    }

    public void stop() {
    }

    public abstract void updateAll(Vector extraTime);
    public abstract void update();
    public abstract void reset();
    public abstract void render(Graphics g);
    public abstract void tick();
    public abstract void handleTouch(BitFlags ts);
    public abstract void handleRelease(BitFlags ts);
}
