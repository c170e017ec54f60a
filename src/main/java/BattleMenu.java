import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-battle system menu with five items: re-level, re-episode, show menu, state 3, and exit.
 */
public class BattleMenu extends MenuScreen
{
    private static BattleMenu instance;
    private CachedImage image;
    
    private BattleMenu()
    {
        // Five items, one per case handled in activateItem.
        super(5);
        loadImages();
    }
    
    private void loadImages()
    {
        if(image == null)
        {
            image = CachedImage.load("/systemOptionBattle.png", false);
        }
    }
    
    /**
     * gets the singleton instance of the BattleMenu class
     * @return the instance of the BattleMenu
     */
    public static MenuScreen getInstance()
    {
        if(instance == null)
        {
            instance = new BattleMenu();
        }
        
        return instance;
    }
    
    /**
     * paints the content of this menu
     * @param graphics the graphics object used for painting
     * @param midY the vertical center of this menu
     */
    public void paintContent(Graphics graphics, int midY)
    {
        // Per-item horizontal offsets, so each row can be placed differently.
        int itemOffsets[] = Constants.battleMenuOffsets;
        
        // The image is reloaded here because onClose unloads it and the same singleton instance is
        // reused.
        loadImages();

        for(int i = 0; i < itemCount; i++)
        {
            // Each row is 15 pixels apart, and the block of rows is centred on midY. With 5
            // items the first row starts 37 pixels above it.
            graphics.setClip(
                posX + itemOffsets[i] - 30, 
                midY - (15 * itemCount) / 2 + i * 15, 
                61, 
                16);

            // The selected item draws the strip shifted 61 pixels left, so the clip shows the
            // highlighted half. The i * 16 shift picks row i from the sheet, which has 16-pixel
            // rows.
            image.drawImage(
                graphics, 
                posX + itemOffsets[i] - 30 -
                    (selectedIndex == i ? 61 : 0), 
                midY - (15 * itemCount) / 2 + i * 15 -
                    i * 16, 0);
        }
    }
    
    /**
     * activates the current menu item
     */
    public void activateItem()
    {
        switch(state)
        {
        case 0:
            // Re-level, re-episode and exit only ask for confirmation here. The action itself runs
            // in goBack once state is 1.
            switch(selectedIndex)
            {
            case 0:
                //re-level
                showMessage(Game.getInstance().config.getString("sys.reLevel"), true, true);
                break;
            case 1:
                //re-episode
                if(BattleScreen.getInstance().campaign)
                {
                    showMessage(Game.getInstance().config.getString("sys.reEpisode"), true, true);
                }
                else
                {
                    // Re-episode is only offered in a campaign; outside one, a message box
                    // explains why it is unavailable.
                    BattleScreen.getInstance().messageBox.addText(Game.getInstance().config.getString("log.noReEpisode"));
                }
                
                break;
            case 2:
                showMenu();
                break;
            case 3:
                state = 3;
                break;
            case 4:
                //exit
                String exitText = Game.getInstance().config.getString("sys.quitBattle");
                
                // At the first stage of the first campaign level, the exit prompt uses the text
                // for quitting to the menu, which matches the scene goBack switches to.
                if(BattleScreen.getInstance().campaign
                   && BattleScreen.getInstance().episode == 0
                   && BattleScreen.getInstance().stage == 0)
                {
                    exitText = Game.getInstance().config.getString("sys.quitToMenuBattle");
                }
                
                showMessage(exitText, true, true);
                break;
            }
            
            break;
        }
    }
    
    /**
     * carries out the confirmed action of the current menu item
     */
    public void goBack()
    {
        // Handles the confirmed choice; only state 1 acts.
        Vector params;
        
        switch(state)
        {
        case 1:
            switch(selectedIndex)
            {
            case 0:
                //re-level
                selectItem();
                snapToHome();
                
                visible = false;
                
                Game.getInstance().setScene(BattleScreen.getInstance(),
                                               BattleScreen.getInstance().args);
                break;
            case 1:
                //re-episode
                selectItem();
                snapToHome();
                
                visible = false;
                
                params = new Vector();
                // The scene args are a campaign flag, the level, and a mode that is 1 only for
                // level 0. Game.mode is set to the same value.
                params.addElement(new Boolean(true));
                params.addElement(new Integer(BattleScreen.getInstance().episode));
                params.addElement(
                    new Integer(BattleScreen.getInstance().episode == 0 ? 1 : 0));
                Game.getInstance().stageIndex = 
                    (BattleScreen.getInstance().episode == 0 ? 1 : 0);
                Game.getInstance().setScene(BattleScreen.getInstance(), 
                                               params);
                
                break;
            case 4:
                //exit
                BattleScreen.getInstance().saveOnExit();
                selectItem();
                snapToHome();
                
                visible = false;
                
                if(BattleScreen.getInstance().campaign
                   && BattleScreen.getInstance().episode == 0
                   && BattleScreen.getInstance().stage == 0)
                {
                    // This condition must match the one in activateItem, so the prompt text agrees
                    // with where the player ends up.
                    Game.getInstance().setScene(Scene.getInstance(), null);
                }
                else
                {
                    Game.getInstance().setScene(HudManager.getInstance(), null);
                }
                
                break;
            }
            break;
        }
    }
    
    /**
     * moves this menu's target home and leaves map mode
     */
    public void selectItem()
    {
        getInstance().setTargetToHome();
        BattleScreen.getInstance().enterMapMode(false);
    }

    /**
     * called when this menu is closed
     */
    public void onClose()
    {
        super.onClose();
        // Frees the image. paintContent reloads it if the menu is opened again.
        image = CachedImage.unload(image);
    }
}
