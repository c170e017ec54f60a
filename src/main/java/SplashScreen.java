/*
 * Shows a short sequence of logo images centred on white, each for two seconds, then hands control
 * to Scene. updateAll loads the images and rewinds, tick advances on the system clock, and reset
 * unloads the images and hides the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Screen
{
	private static SplashScreen instance;
	private byte page;
	private Vector pages;
	private long startTime;
	
	private SplashScreen()
	{
	}
	
	public static SplashScreen getInstance()
	{
		if (instance == null)
		{
			instance = new SplashScreen();
		}
		return instance;
	}
	
	public void updateAll(Vector spriteList)
	{
		pages = new Vector();
		pages.addElement(CachedImage.load("dream.png", false));
		pages.addElement(CachedImage.load("logoM.png", false));
		page = 0;
		startTime = 0;
		visible = true;
	}
	
	public void render(Graphics g)
	{
		g.setColor(0xffffff);
		g.setClip(0, 0, Constants.viewX, Constants.viewY);
		g.fillRect(0, 0, Constants.viewX, Constants.viewY);
		if (pages.size() > 0 && page < pages.size())
		{
			CachedImage page = (CachedImage)pages.elementAt(this.page);
			page.drawImage(g, Constants.viewX / 2, Constants.viewY / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	public void tick()
	{
		// A startTime of 0 means not started, so the first tick begins timing. With two images,
		// page 1 shows after 2 s; at 4 s, page is stepped back to 1, keeping render's index valid,
		// before the scene switch.
		if (startTime == 0)
		{
			startTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - startTime >= 2000)
		{
			page++;
			startTime = System.currentTimeMillis();
			if (pages.size() <= page)
			{
				page--;
				Game.getInstance().setScene(Scene.getInstance(), null);
			}
		}
	}
	
	public void handleTouch(BitFlags keys)
	{
	}
	
	public void handleRelease(BitFlags keys)
	{
	}
	
	public void reset()
	{
		if (pages != null)
		{
			for (int i = 0; i < pages.size(); i++)
			{
				CachedImage.unload((CachedImage)pages.elementAt(i));
			}
			pages.removeAllElements();
			pages = null;
		}
		visible = false;
	}

	public void update()
	{
		
	}
	
	
}
