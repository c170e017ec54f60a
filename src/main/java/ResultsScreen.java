import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ResultsScreen extends Screen {

    /**
     * Single shared instance, created on first use.
     */
    private static ResultsScreen instance;
    private RollAnimation dialog;
    private boolean closing;
    public MidiPlayer music;

    public static ResultsScreen getInstance() {
        if (instance == null) {
            instance = new ResultsScreen();
        }
        return instance;
    }

    /**
     * dialog must be non-null here, so updateAll must have run first.
     */
    public void reset() {

    //stop the music
        stop();

        dialog.release(); //release the dialog
        dialog = null;
    }

    public void start() {
        if (music == null) {
            // Made when needed, because stop() closes the player and sets it to null.
            music = new MidiPlayer("/sad.mid", "audio/midi", true, true);
        }
        if (Game.getInstance().musicOn) {
            music.play();
        }

        super.start();
    }

    public void stop() {
        if (music != null) {
            music.close();
            music = null;
        }

        super.stop();
    }

    /**
     * parameters[0] must be an Integer naming the dialog text to show.
     */
    public void updateAll(Vector parameters) {
        closing = false;

        int screenNum = ((Integer) parameters.elementAt(0)).intValue();

        dialog = new RollAnimation(screenNum, 4000, Game.getInstance().config, true, false);

        start(); //set the screen to active
    }

    public void handleTouch(BitFlags touches) {
    //pass touch handling to the dialog box
        dialog.onInput(touches, 2, 4);

        //if the dialog is finished, check if clicking has been requested
        if (dialog.finished) {
            // Taps on bits 2 or 4 leave only once the dialog has finished.
            if (touches.isBitSet(2) || touches.isBitSet(4)) {
                openResults();
            }
        }
    }

    public void handleRelease(BitFlags releases) {
    //release mode not used in this screen
    }

    public void render(Graphics g) {
    //fill background
        dialog.fillBackground(g, Constants.viewX, Constants.viewY);

    //only draw over middle portion
        g.setClip(0, 16, Constants.viewX, 128);

    //draw the text dialog as appropriate
        dialog.drawSprite(g, Constants.viewX, Constants.viewY, Constants.viewX / 2, 48);

    //return clip region to normal.
        g.setClip(0, 0, Constants.viewX, Constants.viewY);

    //draw tap area text bar/icon
        int y = 90;
        dialog.drawText(g, Constants.viewX, Constants.viewY, Game.getInstance().font, Constants.lineHeight, 6, 48);

    }

    /**
     * From the first update on, tick moves the dialog forward and leaves when it ends.
     */
    public void update() {
        closing = true;
    }

    public void tick() {
        if (closing) {
            dialog.update();

            if (dialog.finished) {
                openResults();
            }
        }
    }

    private void openResults() {
        Vector args = new Vector();
        // Arguments are a Boolean flag, then the world and stage indexes, read in that order by
        // BattleScreen.
        args.addElement(new Boolean(true));
        args.addElement(new Integer(Game.getInstance().worldIndex));
        args.addElement(new Integer(Game.getInstance().stageIndex));

        Game.getInstance().setScene(BattleScreen.getInstance(), args);
    }

}
