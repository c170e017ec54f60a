/*
 * Draws and steps a unit tied to a parent entity: the constructor takes the parent's speed, keeps
 * the parent as leader and builds a non-looping animation from the config's sprite. tick advances
 * that animation and moves state 2 to state 1 once its last frame is reached. lateUpdate picks the
 * frame block from state, target and stats.dirSum, and paint draws it in map coordinates shifted
 * by the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A unit spawned by a parent entity. It moves at the parent's speed and plays a sprite animation
 * that does not loop.
 */
public class AnimatedUnit extends Entity
{
    public AnimatedUnit(int x, int y, int team, int level, int subtype,
                        UnitConfig config, Entity parent)
    {
        super(x, y, team, level, subtype, config);

        // Speed comes from the parent rather than from this unit's own config.
        controller.speed = parent.stats.speed;
        this.leader = parent;
        mainAnim = new Animation(config.getSprite().getResource(), false);
        mainAnim.setFlag(false);
    }

    public void paint(Graphics graphics)
    {
        // States 4 and 5 suppress only the animation; drawParts below still runs whenever the unit
        // is on screen.
        if(state != 4
           && state != 5
           && isOnScreen())
        {
            boolean drawAnimation = true;

            //without a target, only animate while the parent's flag is set
            if(leader != null)
            {
                if(leader.stats.ammoFlag1
                   || target != null)
                {
                }
                else
                {
                    drawAnimation = false;
                }
            }

            //only animate if our frame is ready to be drawn
            if(!mainAnim.getResource().isActive())
            {
                drawAnimation = false;
            }

            if(drawAnimation)
            {
                // Screen position is the battle screen offset plus the unit's map offset minus the
                // camera; for example, offset 10, map x 100 and camera 80 give x 30.
                mainAnim.draw(graphics, 
                                BattleScreen.getInstance().offsetX + 
                                    controller.offsetX - 
                                    BattleScreen.getInstance().map.cameraX,
                                BattleScreen.getInstance().offsetY + 
                                    controller.offsetY - 
                                    BattleScreen.getInstance().map.cameraY);
            }
        }

        if(isOnScreen())
        {
            drawParts(graphics);
        }
    }

    public void tick()
    {
        super.tick();

        mainAnim.tick();

        switch(state)
        {
        case 2:
            // With 8 frames, state 2 ends once getFrame returns 7.
            if(mainAnim.getFrame() >= mainAnim.getFrameCount() - 1)
            {
                state = 1;
            }

            break;
        }
    }

    public void update()
    {
    }

    public void lateUpdate()
    {
        //state-based frame selection
        switch(state)
        {
        case 2:
            mainAnim.seekTo(1 + frame);

            break;
        default:
            // For a UnitMover controller the default case picks no frame, so the animation keeps
            // its current position.
            if(!(controller instanceof UnitMover))
            {
                if(target != null)
                {
                    // Each direction sum has its own block of frames, offset by frame: 4 starts at
                    // 5, 12 at 13, 16 at 17, and any other value at 9.
                    if(stats.dirSum == 4)
                    {
                        mainAnim.seekTo(5 + frame);
                    }
                    else if(stats.dirSum == 12)
                    {
                        mainAnim.seekTo(13 + frame);
                    }
                    else if(stats.dirSum == 16)
                    {
                        mainAnim.seekTo(17 + frame);
                    }
                    else
                    {
                        mainAnim.seekTo(9 + frame);
                    }
                }
                else
                {
                    mainAnim.seekTo(1 + frame);
                }
            }

            break;
        }

        //reset the overlay frame
        if(overlay != null)
        {
            // The overlay seeks to frame alone, without any block start.
            overlay.seekTo(frame);
        }
    }
}
