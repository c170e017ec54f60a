/**
 * Moves its owner toward the target's mover, or rides along on a platform when there is no target.
 */
public class Follower extends Mover
{
    public Follower(Entity entity)
    {
        super(entity);
    }

    public void step()
    {

        // States 2, 4 and 5 do not move.
        if(owner.state != 4 && owner.state != 5 && owner.state != 2)
        {
            if(owner.target != null)
            {
                // A time of 0 means no move yet, so it starts from now and the first step is zero.
                if(lastUpdateTime == 0)
                {
                    lastUpdateTime = BattleScreen.getInstance().gameTime;
                }
                if(lastTickTime == 0)
                {
                    lastTickTime = BattleScreen.getInstance().gameTime;
                }
                long deltaT = BattleScreen.getInstance().gameTime - lastUpdateTime; //in milliseconds
                // Pixels due since the last move, e.g. speed 120 over 250 ms gives 30.
                long xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan

                // When the remaining distance fits in this step, jumps onto the target instead of
                // overshooting.
                if(owner.distanceToTarget <=xSpeed) //close enough. Snap to target.
                {
                    int dx = owner.target.controller.offsetX - offsetX;
                    int dy = owner.target.controller.offsetY - offsetY;

                    offsetX += dx;
                    owner.tileX += dx;
                    offsetY += dy;
                    owner.tileY += dy;

                    // Sets the time back by the leftover fraction of a pixel so it is not lost; a
                    // speed of 0 would divide by zero.
                    lastUpdateTime = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    lastTickTime = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move

                    return;
                }

                if (xSpeed > 0 && owner.distanceToTarget > 0) //need to do x movement
                {
                    //compute movement direction from cosine and sine
                    int xMove = (int)((Collision.cos(owner.angleToTarget)*xSpeed)/16384L);
                    if(owner.targetDx < 0)
                    {
                        xMove = -xMove;
                    }
                    offsetX += xMove;
                    owner.tileX += xMove;
                    // The time is kept when the move rounds to 0, so time builds up until a whole
                    // pixel is due.
                    if (xMove != 0)
                    {
                        lastUpdateTime = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
                deltaT = BattleScreen.getInstance().gameTime - lastTickTime; //in milliseconds
                xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                if (xSpeed > 0 && owner.distanceToTarget > 0) //need to do y movement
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
                // Keeps the owner on the platform's attach point for its kind and the platform's
                // current frame.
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
     * Takes the platform's target and enters state 2, which step skips, and starts its animation
     * and overlay.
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
		// Hits only while alive and within 15 pixels of the target on both axes; lowers health
		// only if the target is still alive.
		if(owner.health > 0 && owner.target != null && offsetX >= owner.target.controller.offsetX-15
                                       && offsetX <= owner.target.controller.offsetX+15
                                       && offsetY >= owner.target.controller.offsetY-15
                                       && offsetY <= owner.target.controller.offsetY+15)
        {
            owner.die(); //disable self
            if(owner.target.health > 0)
            {
                owner.attackStrategy.trigger();
            }
 
        }
    }

}
