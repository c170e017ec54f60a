import javax.microedition.lcdui.Graphics;

/**
 * Singleton pointer that eases toward a target position and stays hidden while at home.
 */
public class Cursor
{
    private static Cursor instance;

    public CachedImage image;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int homeX;
    public int homeY;

    private Cursor()
    {
        // Home is the horizontal centre of the bottom edge of the view.
        x = Constants.viewX / 2;
        y = Constants.viewY;
        targetX = Constants.viewX / 2;
        targetY = Constants.viewY;
        homeX = Constants.viewX / 2;
        homeY = Constants.viewY;
        
        image = CachedImage.load("cursorHand.png", false);
    }

    /**
     * gets the singleton instance of the cursor
     * @return the singleton instance of the cursor
     */
    public static Cursor getInstance()
    {
        if(instance == null)
        {
            instance = new Cursor();
        }
        
        return instance;
    }

    /**
     * paints the cursor
     * @param graphics the graphics object used for drawing
     */
    public void paint(Graphics graphics)
    {
        // The cursor is hidden only while it is at home.
        if(x != homeX || y != homeY)
        {
            //near the right edge of the view, draw shifted to the left
            if(targetX > Constants.viewX - 12)
            {
                image.drawClipped(graphics, x - 24, y, 
                                  0, 0,
                                  x - 12, y,
                                  12, 17);
            }
            else //draw at the cursor position
            {
                image.drawClipped(graphics, x, y,
                                  0, 0,
                                  x, y,
                                  12, 17);
            }
        }
    }

    /**
     * sets the target position to move the cursor towards
     * @param targetX the target x position
     * @param targetY the target y position
     */
    public void setTarget(int targetX, int targetY)
    {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * moves towards the target position
     */
    public void moveTowardTarget()
    {
        // Each step covers half the remaining distance, with a minimum of 1. For example, a
        // 20-pixel gap closes as 10, 5, 3, 1, 1 and then stops exactly on the target.
        int distanceToTarget = Math.abs(x - targetX) / 2;
        
        if(distanceToTarget < 1)
        {
            distanceToTarget = 1;
        }

        if(x > targetX)
        {
            x -= distanceToTarget;
        }
        else if(x < targetX)
        {
            x += distanceToTarget;
        }

        distanceToTarget = Math.abs(y - targetY) / 2;
        
        if(distanceToTarget < 1)
        {
            distanceToTarget = 1;
        }

        if(y > targetY)
        {
            y -= distanceToTarget;
        }
        else if(y < targetY)
        {
            y += distanceToTarget;
        }
    }

    /**
     * resets the target position to the cursor's home position
     */
    public void resetTarget()
    {
        targetX = homeX;
        targetY = homeY;
    }

    /**
     * moves the target position by the given offsets
     */
    public void moveTarget(int offsetX, int offsetY)
    {
        targetX += offsetX;
        targetY += offsetY;
    }

    /**
     * resets the cursor to its home position and snaps it
     */
    public void resetPosition()
    {
        // Sets both position and target, so moveTowardTarget has nothing left to animate.
        x = homeX;
        y = homeY;
        targetX = homeX;
        targetY = homeY;
    }
}
