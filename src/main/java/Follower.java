/**
 * Moves its owner toward the leader's mover, or rides along on a platform when there is no leader.
 */
public class Follower extends Mover
{
    public Follower(Entity entity)
    {
        super(entity);
    }

    public void update()
    {

        // States 2, 4 and 5 do not move.
        if(owner.state != 4 && owner.state != 5 && owner.state != 2)
        {
            if(owner.leader != null)
            {
                // A time of 0 means no move yet, so it starts from now and the first step is zero.
                if(lastMoveTimeX == 0)
                {
                    lastMoveTimeX = BattleScreen.getInstance().gameTime;
                }
                if(lastMoveTimeY == 0)
                {
                    lastMoveTimeY = BattleScreen.getInstance().gameTime;
                }
                long deltaT = BattleScreen.getInstance().gameTime - lastMoveTimeX; //in milliseconds
                // Pixels due since the last move, e.g. speed 120 over 250 ms gives 30.
                long xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan

                // When the remaining distance fits in this step, jumps onto the leader instead of
                // overshooting.
                if(owner.distance <=xSpeed) //close enough. Snap to target.
                {
                    int dx = owner.leader.mover.x - x;
                    int dy = owner.leader.mover.y - y;

                    x += dx;
                    owner.posX += dx;
                    y += dy;
                    owner.posY += dy;

                    // Sets the time back by the leftover fraction of a pixel so it is not lost; a
                    // speed of 0 would divide by zero.
                    lastMoveTimeX = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    lastMoveTimeY = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move

                    return;
                }

                if (xSpeed > 0 && owner.distance > 0) //need to do x movement
                {
                    //compute movement direction from cosine and sine
                    int xMove = (int)((Collision.cos(owner.angle)*xSpeed)/16384L);
                    if(owner.directionX < 0)
                    {
                        xMove = -xMove;
                    }
                    x += xMove;
                    owner.posX += xMove;
                    // The time is kept when the move rounds to 0, so time builds up until a whole
                    // pixel is due.
                    if (xMove != 0)
                    {
                        lastMoveTimeX = BattleScreen.getInstance().gameTime - ((speed*deltaT)%1000)/speed; //recalculate exact time of last move
                    }
                }
                deltaT = BattleScreen.getInstance().gameTime - lastMoveTimeY; //in milliseconds
                xSpeed = (speed * deltaT) / 1000; //translate world speed (pixels/second) to a speed for this timespan
                if (xSpeed > 0 && owner.distance > 0) //need to do y movement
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
                // Keeps the owner on the platform's attach point for its kind and the platform's
                // current frame.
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
     * Takes the platform's leader and enters state 2, which update skips, and turns physics and
     * the sprite off.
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
		// Hits only while alive and within 15 pixels of the leader on both axes; lowers health
		// only if the leader is still alive.
		if(((Entity)owner).hitPoints > 0 && owner.leader != null && x >= owner.leader.mover.x-15
                                       && x <= owner.leader.mover.x+15
                                       && y >= owner.leader.mover.y-15
                                       && y <= owner.leader.mover.y+15)
        {
            owner.disable(); //disable self
            if(((Entity)owner.leader).hitPoints > 0)
            {
                owner.health.decrease();
            }
 
        }
    }

}
