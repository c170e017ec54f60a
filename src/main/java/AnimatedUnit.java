import javax.microedition.lcdui.Graphics;

/**
 * A unit spawned by a parent entity. It faces the parent's group and plays a sprite animation that
 * does not loop.
 */
public class AnimatedUnit extends Entity
{
    public AnimatedUnit(int x, int y, int team, int level, int subtype,
                        UnitConfig config, Entity parent)
    {
        super(x, y, team, level, subtype, config);

        position.facing = parent.config.group;
        this.parent = parent;
        animation = new Animation(config.getSprite().getFrames(), false);
        animation.setLooping(false);
    }

    public void paint(Graphics graphics)
    {
        // States 4 and 5 skip the body sprite, but the overlay is still painted while the unit is
        // active.
        if(state != 4
           && state != 5
           && isActive())
        {
            drawAnimation = true;

            //without a target, only animate while the parent's flag is set
            if(parent != null)
            {
                // The empty branch leaves drawAnimation true when the parent's ammo flag is set or
                // the unit has a target.
                if(parent.config.ammoFlag1
                   || target != null)
                {
                }
                else
                {
                    drawAnimation = false;
                }
            }

            //only animate if our frame is ready to be drawn
            if(!animation.getFrame().isReady())
            {
                drawAnimation = false;
            }

            if(drawAnimation)
            {
                animation.paint(graphics, 
                                BattleScreen.getInstance().offsetX + 
                                    position.x - 
                                    BattleScreen.getInstance().tileMap.cameraX,
                                BattleScreen.getInstance().offsetY + 
                                    position.y - 
                                    BattleScreen.getInstance().tileMap.cameraY);
            }
        }

        if(isActive())
        {
            paintOverlay(graphics);
        }
    }

    public void update()
    {
        super.update();

        animation.update();

        switch(state)
        {
        case 2:
            // State 2 plays once, then falls back to state 1 after the last frame.
            if(animation.getIndex() >= animation.getFrameCount() - 1)
            {
                state = 1;
            }

            break;
        }
    }

    public void clearState()
    {
    }

    public void selectFrame()
    {
        //state-based frame selection
        switch(state)
        {
        case 2:
            animation.setFrame(1 + frameBase);

            break;
        default:
            // While the position is a UnitMover, the frame is not changed here.
            if(!(position instanceof UnitMover))
            {
                if(target != null)
                {
                    // The aiming frame offset depends on dirSum: 4 gives 5, 12 gives 13, 16 gives
                    // 17, and anything else gives 9.
                    if(config.dirSum == 4)
                    {
                        animation.setFrame(5 + frameBase);
                    }
                    else if(config.dirSum == 12)
                    {
                        animation.setFrame(13 + frameBase);
                    }
                    else if(config.dirSum == 16)
                    {
                        animation.setFrame(17 + frameBase);
                    }
                    else
                    {
                        animation.setFrame(9 + frameBase);
                    }
                }
                else
                {
                    animation.setFrame(1 + frameBase);
                }
            }

            break;
        }

        //reset the overlay frame
        if(overlay != null)
        {
            overlay.setFrame(frameBase);
        }
    }
}
