/*
 * Base for a sliding in-game menu that also hosts three full-screen modes, chosen by state: 0 is
 * the menu, 1 a message box, 2 paged scrollable help and 3 a sound toggle. enter makes the menu
 * visible and sets a target left of its home position. update moves it toward the target each
 * frame and, once it rests at home, hides it and calls onClose. paint and handleKey dispatch on
 * state, while subclasses supply the item drawing and the select, activate and back actions. Help
 * pages are read once from config in the constructor.
 */
import javax.microedition.lcdui.Graphics;

public abstract class MenuScreen
{
	public CachedImage titleImage;
	public int posX = Constants.viewX;
	public int posY = 25;
	public int targetX = Constants.viewX;
	public int targetY = 25;
	public int homeX = Constants.viewX;
	public int homeY = 25;
	public int selectedIndex;
	public int itemCount;
	public boolean visible;
	public String text;
	public int state;
	private boolean showSoundToggle;
	private boolean showHelpHint;
	private String[][] helpPages;
	private int helpPage;
	private int helpScroll;
	private int helpStartY;
	private int helpTextHeight;
	private int helpScrollStep;
	private CachedImage arrowImage;
	
	public MenuScreen(int items)
	{
		loadImages();
		visible = false;
		setItemCount(items);
		// Counts help1, help2 and so on until an entry with fewer than two strings; for example,
		// if help1 and help2 have text and help3 does not, count ends at 3 and two pages are
		// loaded.
		int count = 0;
		do
		{
			count ++;
		}
		while (Game.getInstance().config.getStringArray("help" + count).length > 1);
		helpPages = new String[count - 1] [];
		for (int i = 0; i < helpPages.length; i++)
		{
			helpPages[i] = Game.getInstance().config.getStringArray("help" + (i + 1));
		}
		helpStartY = 22 + Constants.lineHeight + 2;
		helpScroll = helpStartY;
		// The scroll step is the body's visible height, down to a 16 px bottom margin, rounded
		// down to whole lines and at least one line; for example, line height 12 and 160 px gives
		// 156.
		helpScrollStep = (Constants.viewY - helpStartY - 16) / Constants.lineHeight * Constants.lineHeight;
		if (helpScrollStep < Constants.lineHeight)
		{
			helpScrollStep = Constants.lineHeight;
		}
	}
	
	public void showMenu()
	{
		helpPage = 0;
		helpScroll = helpStartY;
		computeHelpTextHeight();
		state = 2;
	}
	
	private void loadImages()
	{
		if (titleImage == null)
		{
			titleImage = CachedImage.load("/titleInfo.png", false);
		}
		if (arrowImage == null)
		{
			arrowImage = CachedImage.load("/upDownTriHelp.png", false);
		}
	}
	
	public void onClose()
	{
	}
	
	public void setItemCount(int count)
	{
		itemCount = count;
	}
	
	public void showMessage(String message, boolean showSound, boolean showHelp)
	{
		state = 1;
		text = message;
		showSoundToggle = showSound;
		showHelpHint = showHelp;
	}
	
	public void paint(Graphics g)
	{
		if (visible)
		{
			loadImages();
			switch (state)
				{
					case 0:
						g.setClip(0, 0, Constants.viewX, Constants.viewY);
					Game.getInstance().drawPanel(g, posX, posY, 74, 86, 0);
					paintContent(g, posY + 43);
					Game.getInstance().drawHud(g);
					break;
					case 1:
						paintMessage(g);
					break;
					case 2:
						paintHelp(g);
					break;
					case 3:
						paintSound(g);
					break;
					default:
						break;
				}
		}
	}
	
	public void paintMessage(Graphics g)
	{
		g.setClip(0, 0, Constants.viewX, Constants.viewY);
		Game.getInstance().drawPanel(g, Constants.viewX / 2, Constants.viewY / 2, 138, 86, 3);
		int boxW = 112;
		int boxH = 64;
		int boxX = Constants.viewX / 2 - boxW / 2;
		int boxY = Constants.viewY / 2 - boxH / 2;
		GraphicsUtil.drawWrappedText(g, (text).toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, boxW, boxX, boxY, 0, boxX, boxY, boxW, boxH, 0xffffff, true, false, 0);
		if (showSoundToggle)
		{
			Game.getInstance().drawBackHint(g, this instanceof BattleMenu);
		}
		if (showHelpHint)
		{
			Game.getInstance().drawHud(g);
		}
	}
	
	public void paintSound(Graphics g)
	{
		g.setClip(0, 0, Constants.viewX, Constants.viewY);
		g.setColor(0x2b2a22);
		g.fillRect(0, 0, Constants.viewX, Constants.viewY);
		// The clip keeps the top half of the title image's area; drawing the image half its height
		// higher shows its lower half here, while paintHelp draws at 0 and shows its upper half.
		g.setClip(Constants.viewX - titleImage.getImage().getWidth(), 0, titleImage.getImage().getWidth(), titleImage.getImage().getHeight() / 2);
		titleImage.drawImage(g, Constants.viewX, 0 - titleImage.getImage().getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
		// The label ends with the on or off text chosen from musicOn and is centred by its
		// measured width.
		StringBuffer soundText = new StringBuffer("\u0417\u0432\u0443\u043a :< ");
		if (Game.getInstance().musicOn)
		{
			soundText.append("\u0412\u043a\u043b.");
		}
		else
		{
			soundText.append("\u0412\u044b\u043a\u043b.");
		}
		soundText.append(" >");
		int textW = Game.getInstance().font.stringWidth(soundText.toString());
		GraphicsUtil.drawWrappedText(g, (soundText.toString()).toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, Constants.viewX - 8, Constants.viewX / 2 - textW / 2, Constants.viewY / 2 - Constants.lineHeight / 2, 0, 0, 0, Constants.viewX, Constants.viewY, 0xffffff, true, false, 0);
		Game.getInstance().drawHud(g);
	}
	
	public void paintHelp(Graphics g)
	{
		g.setClip(0, 0, Constants.viewX, Constants.viewY);
		g.setColor(0x2b2a22);
		g.fillRect(0, 0, Constants.viewX, Constants.viewY);
		g.setClip(Constants.viewX - titleImage.getImage().getWidth(), 0, titleImage.getImage().getWidth(), titleImage.getImage().getHeight() / 2);
		titleImage.drawImage(g, Constants.viewX, 0, Graphics.RIGHT | Graphics.TOP);
		int textY = 22;
		int textW = Constants.viewX - 8;
		GraphicsUtil.drawWrappedText(g, (helpPages[helpPage] [0]).toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, textW, Constants.viewX / 2 - Game.getInstance().font.stringWidth(helpPages[helpPage] [0]) / 2, textY, 0, 0, 0, Constants.viewX, Constants.viewY, 0xffffff, true, false, 0);
		textY = textY + (Constants.lineHeight + 2);
		// Body text is wrapped at viewX-32, the same width computeHelpTextHeight counts lines at,
		// and is drawn from helpScroll inside a region below the title that stops 16 px above the
		// bottom.
		GraphicsUtil.drawWrappedText(g, (helpPages[helpPage] [1]).toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, Constants.viewX - 32, 16, helpScroll, 0, 0, textY, Constants.viewX, Constants.viewY - textY - 16, 0xffffff, true, false, 0);
		Game.getInstance().drawHud(g);
		g.setClip(0, 0, Constants.viewX, Constants.viewY);
		HudManager.getInstance().getTriLeft().draw(g, 16, Constants.viewY / 2);
		HudManager.getInstance().getTriRight().draw(g, Constants.viewX - 16, Constants.viewY / 2);
		// The indicators mirror the scroll limits in scrollHelp: the lower one shows while text
		// runs past the bottom margin, and the one above it shows once the text has been scrolled
		// from its start.
		if (helpScroll + helpTextHeight > Constants.viewY - 16)
		{
			arrowImage.drawClipped(g, Constants.viewX / 2, Constants.viewY - 1, 33, 0, Constants.viewX / 2 - 6, Constants.viewY - 1 - 7, 11, 7);
		}
		if (helpScroll < helpStartY)
		{
			arrowImage.drawClipped(g, Constants.viewX / 2, Constants.viewY - 1, 33, 0, Constants.viewX / 2 - 6, Constants.viewY - 1 - 15, 11, 7);
		}
	}
	
	public abstract void paintContent(Graphics g, int startY);
	
	public void update()
	{
		if (visible)
		{
			loadImages();
			// Each axis moves half the remaining distance, at least 1 px, so it eases in without
			// overshooting; for example, 71 px are covered as 35, 18, 9, 4, 2, 1, 1, 1.
			int speedX = Math.abs(posX - targetX) / 2;
			if (speedX < 1)
			{
				speedX = 1;
			}
			if (posX > targetX)
			{
				posX = posX - speedX;
			}
			else if (posX < targetX)
			{
				posX = posX + speedX;
			}
			int speedY = Math.abs(posY - targetY) / 2;
			if (speedY < 1)
			{
				speedY = 1;
			}
			if (posY > targetY)
			{
				posY = posY - speedY;
			}
			else if (posY < targetY)
			{
				posY = posY + speedY;
			}
			if (posX == targetX && posY == targetY)
			{
				// Arriving closes the menu only when the target is home; coming to rest at the
				// open position leaves it shown.
				if (targetX == homeX)
				{
					visible = false;
					onClose();
				}
			}
			if (state == 2)
			{
				updateHud();
			}
		}
	}
	
	public void updateHud()
	{
		HudManager.getInstance().getTriLeft().tick();
		HudManager.getInstance().getTriRight().tick();
	}
	
	public void setTargetToHome()
	{
		targetX = homeX;
		targetY = homeY;
	}
	
	public void snapToHome()
	{
		posX = homeX;
		posY = homeY;
		targetX = homeX;
		targetY = homeY;
		onClose();
	}
	
	public void enter()
	{
		loadImages();
		state = 0;
		selectedIndex = 0;
		targetX = Constants.viewX - 71;
		visible = true;
	}
	
	public void handleKey(BitFlags keys)
	{
		if (visible)
		{
			// Bit 3 decrements and bit 4 increments the selection, wrapping at both ends, only in
			// state 0; for example, decrementing from 0 with 5 items gives 4.
			if (keys.isBitSet(3))
			{
				switch (state)
					{
						case 0:
							selectedIndex--;
						if (selectedIndex < 0)
						{
							selectedIndex = itemCount - 1;
						}
						break;
						default:
							break;
					}
			}
			else if (keys.isBitSet(4))
			{
				switch (state)
					{
						case 0:
							selectedIndex++;
						if (selectedIndex > itemCount - 1)
						{
							selectedIndex = 0;
						}
						break;
						default:
							break;
					}
			}
			else if (keys.isBitSet(5))
			{
				switch (state)
					{
						case 3:
							toggleSound();
						break;
						default:
							break;
					}
			}
			else if (keys.isBitSet(6))
			{
				switch (state)
					{
						case 3:
							toggleSound();
						break;
						default:
							break;
					}
			}
			else if (keys.isBitSet(2))
			{
				switch (state)
					{
						case 3:
							toggleSound();
						break;
						default:
							break;
					}
				activateItem();
			}
			else if (keys.isBitSet(0))
			{
				goBack();
			}
			else if (keys.isBitSet(1))
			{
				switch (state)
					{
						case 0:
							selectItem();
						break;
						default:
							if (keys.isBitSet(1))
							{
								state = 0;
							}
						break;
					}
			}
			// After the key branches, help mode also passes the same keys to scrollHelp, where
			// bits 3 to 6 page and scroll; bit 1 has already set state 0, so it is not scrolled.
			switch (state)
				{
					case 2:
						scrollHelp(keys);
					break;
					default:
						break;
				}
		}
	}
	
	/**
	 * Must be recomputed when help opens and when the page changes.
	 */
	private void computeHelpTextHeight()
	{
		helpTextHeight = Constants.lineHeight * GraphicsUtil.countLines(helpPages[helpPage] [1].toCharArray(), Game.getInstance().font, 0, Constants.viewX - 32);
	}
	
	public void scrollHelp(BitFlags keys)
	{
		// Paging wraps at both ends and resets scroll to the start before recomputing the new
		// page's height.
		if (keys.isBitSet(5))
		{
			helpPage--;
			if (helpPage < 0)
			{
				helpPage = helpPages.length - 1;
			}
			helpScroll = helpStartY;
			computeHelpTextHeight();
		}
		else if (keys.isBitSet(6))
		{
			helpPage++;
			if (helpPage >= helpPages.length)
			{
				helpPage = 0;
			}
			helpScroll = helpStartY;
			computeHelpTextHeight();
		}
		else if (keys.isBitSet(4))
		{
			// Scrolls up one step while the text's bottom edge lies past the 16 px margin, and
			// back while it sits above its start; both moves use the same step from the start, so
			// scrolling back lands on the start exactly.
			if (helpScroll + helpTextHeight > Constants.viewY - 16)
			{
				helpScroll -= helpScrollStep;
			}
		}
		else if (keys.isBitSet(3))
		{
			if (helpScroll < helpStartY)
			{
				helpScroll += helpScrollStep;
			}
		}
	}
	
	public void toggleSound()
	{
		// Flips the flag first, then starts or stops the current screen to match the new value.
		Game.getInstance().musicOn = !Game.getInstance().musicOn;
		if (Game.getInstance().musicOn)
		{
			Game.getInstance().currentScreen.start();
		}
		else
		{
			Game.getInstance().currentScreen.stop();
		}
	}
	
	public abstract void selectItem();
	
	public abstract void activateItem();
	
	public abstract void goBack();
}
