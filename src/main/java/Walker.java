/**
 * Like Follower, but stops at the config's minimum distance instead of snapping onto the leader,
 * and touching it does nothing.
 */
public class Walker extends Mover
{
    public Walker(Entity entity)
    {
        super(entity);
    }

    public void update()
    {
        if(owner.state != 4 && owner.state != 5 && owner.state != 2)
        {
            if (owner.leader != null)
            {
                if(lastMoveTimeX == 0)
                {
                    lastMoveTimeX = BattleScreen.getInstance().gameTime;
                }
                if(lastMoveTimeY == 0)
                {
                    lastMoveTimeY = BattleScreen.getInstance().gameTime;
                }
                long deltaT = BattleScreen.getInstance().gameTime - lastMoveTimeX; //in milliseconds
                long xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                // Moves only while farther than distanceLimits[0], so the walker stops at that gap
                // from the leader.
                if(xSpeed > 0 && owner.distance > owner.config.distanceLimits[0]) //need to do x movement
                {
                    //compute movement direction from cosine and sine
                    int xMove = (int)((Collision.cos(owner.angle)*xSpeed)/16384L);
                    if(owner.directionX < 0)
                    {
                        xMove = -xMove;
                    }
                    x += xMove;
                    owner.posX += xMove;
                    if (xMove != 0)
                    {
                        // Keeps the leftover fraction of a pixel in the time; speed must not be 0.
                        lastMoveTimeX = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
                deltaT = BattleScreen.getInstance().gameTime - lastMoveTimeY; //in milliseconds
                xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                if (xSpeed > 0 && owner.distance > owner.config.distanceLimits[0]) //need to do y movement
                {
                    int yMove = (int)((Collision.sin(owner.angle)*xSpeed)/16384L);
                    if(owner.directionY < 0)
                    {
                        yMove = -yMove;
                    }
                    y += yMove;
                    owner.posY += yMove;
                    if (yMove != 0)
                    {
                        lastMoveTimeY = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
            }
            else if(((Entity)owner).platform != null) //platform
            {
                int dx = ((Entity)owner).platform.posX +
                         ((Entity)owner).platform.config.attachOffsets[owner.kind][((Entity)owner).platform.frame][0]
                                          - x;
                int dy = ((Entity)owner).platform.posY +
                         ((Entity)owner).platform.config.attachOffsets[owner.kind][((Entity)owner).platform.frame][1]
                                          -y;
                x += dx;
                y += dy;
                owner.posX += dx;
                owner.posY += dy;
            }
        }
    }


    /**
     * Enters state 2, which update skips, and turns physics and the sprite off.
     */
    public void attach()
    {
        owner.leader = ((Entity)owner).platform.leader;
        owner.state = 2;
        owner.physicsBody.setDisabled(true); //stop physics
        if(owner.sprite != null)
        {
            owner.sprite.setDisabled(true); //stop graphics
        }
    }

    public void onTouch()
    {

    }

}
