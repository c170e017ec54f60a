/**
 * Like Follower, but stops within its first firing range instead of snapping onto the target,
 * and touching it does nothing.
 */
public class Walker extends Mover
{
    public Walker(Entity entity)
    {
        super(entity);
    }

    public void step()
    {
        if(owner.state != 4 && owner.state != 5 && owner.state != 2)
        {
            if (owner.target != null)
            {
                if(lastUpdateTime == 0)
                {
                    lastUpdateTime = BattleScreen.getInstance().gameTime;
                }
                if(lastTickTime == 0)
                {
                    lastTickTime = BattleScreen.getInstance().gameTime;
                }
                long deltaT = BattleScreen.getInstance().gameTime - lastUpdateTime; //in milliseconds
                long xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                // Moves only while farther than radiusMaxTable[0], so the walker stops at that gap
                // from the target.
                if(xSpeed > 0 && owner.distanceToTarget > owner.stats.radiusMaxTable[0]) //need to do x movement
                {
                    //compute movement direction from cosine and sine
                    int xMove = (int)((Collision.cos(owner.angleToTarget)*xSpeed)/16384L);
                    if(owner.targetDx < 0)
                    {
                        xMove = -xMove;
                    }
                    offsetX += xMove;
                    owner.tileX += xMove;
                    if (xMove != 0)
                    {
                        // Keeps the leftover fraction of a pixel in the time; speed must not be 0.
                        lastUpdateTime = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
                deltaT = BattleScreen.getInstance().gameTime - lastTickTime; //in milliseconds
                xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                if (xSpeed > 0 && owner.distanceToTarget > owner.stats.radiusMaxTable[0]) //need to do y movement
                {
                    int yMove = (int)((Collision.sin(owner.angleToTarget)*xSpeed)/16384L);
                    if(owner.targetDy < 0)
                    {
                        yMove = -yMove;
                    }
                    offsetY += yMove;
                    owner.tileY += yMove;
                    if (yMove != 0)
                    {
                        lastTickTime = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
            }
            else if(owner.leader != null) //platform
            {
                int dx = owner.leader.tileX +
                         owner.leader.stats.ammoPositions[owner.index][owner.leader.frame][0]
                                          - offsetX;
                int dy = owner.leader.tileY +
                         owner.leader.stats.ammoPositions[owner.index][owner.leader.frame][1]
                                          -offsetY;
                offsetX += dx;
                offsetY += dy;
                owner.tileX += dx;
                owner.tileY += dy;
            }
        }
    }


    /**
     * Enters state 2, which step skips, and starts its animation and overlay.
     */
    public void end()
    {
        owner.target = owner.leader.target;
        owner.state = 2;
        owner.mainAnim.setFlag(true); // play the launch sequence
        if(owner.overlay != null)
        {
            owner.overlay.setFlag(true); // show the overlay
        }
    }

    public void begin()
    {

    }

}
