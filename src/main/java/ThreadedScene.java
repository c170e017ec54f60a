/*
 * Screen that loads in the background through four phases: phase 0 draws the backdrop until
 * canStart allows a start, phase 1 runs loadStep each tick while a worker thread resets the
 * backdrop and updates the overlay, and phase 3 shows the overlay and calls onReady on each tick
 * that isReady holds. A suspended scene stops in phase 2 instead, where finishLoading runs each
 * tick.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ThreadedScene extends Screen implements Runnable {

    public Screen backdrop;
    public Screen overlay;
    private Thread worker;
    /**
     * Volatile because the worker thread writes it while tick and render read it.
     */
    public volatile int phase;
    private Vector items;
    private boolean suspended;

    public void init(Screen bg, Screen fg, Vector updatables) {
        this.backdrop = bg;
        this.overlay = fg;
        this.items = updatables;
        this.phase = 0;
        // The thread is created but only started when tick moves from phase 0 to 1.
        this.worker = new Thread(this);
    }

    public void suspend() {
        this.suspended = true;
    }

    public void resume() {
        this.suspended = false;
    }

    public void render(Graphics g) {
        switch (this.phase) {
            case 0:
                this.backdrop.render(g);
                drawPhase0(g);
                break;
            case 1:
                drawPhase1(g);
                break;
            case 2:
                drawPhase2(g);
                break;
            case 3:
                this.overlay.render(g);
                drawPhase3(g);
                break;
        }
    }

    public abstract void drawPhase0(Graphics g);

    public abstract void drawPhase1(Graphics g);

    public abstract void drawPhase2(Graphics g);

    public abstract void drawPhase3(Graphics g);

    public void tick() {
        switch (this.phase) {
            case 0:
                if (canStart()) {
                    this.phase = 1;
                    this.worker.start();
                }
                break;
            case 1:
                loadStep();
                break;
            case 2:
                finishLoading();
                break;
            case 3:
                if (isReady()) {
                    onReady();
                }
                break;
        }
    }

    public abstract boolean finishLoading();

    public abstract boolean canStart();

    public abstract void loadStep();

    public abstract boolean isReady();

    public abstract void onReady();

    public void run() {
        this.backdrop.reset();
        this.overlay.updateAll(this.items);
        if (this.suspended) {
            this.phase = 2;
        } else {
            // The overlay is updated before phase 3 lets the main thread show it.
            this.overlay.update();
            finish();
        }
    }

    /**
     * Calls this scene's reset before publishing phase 3, so tick and render see the finished
     * phase only after that reset.
     */
    public void finish() {
        reset();
        this.phase = 3;
    }

}
