import javax.microedition.lcdui.Graphics;

/**
 * Option Menu class
 * 
 * Base: MenuScreen
 */
public class OptionsMenu extends MenuScreen {

	/** instance of the option menu */
	private static OptionsMenu instance = null;

	/** menu background image */
	private CachedImage backgroundImage;

	/**
	 * Creates a new options menu
	 */
	private OptionsMenu() {
		// There are four items: save, a submenu, state 3, and quit to menu.
		super(4);
		loadImages();
	}

	/**
	 * Loads required images
	 */
	private void loadImages() {
		// The image is reloaded here when needed, because onClose unloads it while the singleton
		// instance lives on.
		if (backgroundImage == null)
			backgroundImage = CachedImage.load("/systemOptionBasement.png",
					false);
	}

	/**
	 * Gets a instance of this Menu
	 * 
	 * @return The instance of this Menu
	 */
	public static MenuScreen getInstance() {
		if (OptionsMenu.instance == null) {
			OptionsMenu.instance = new OptionsMenu();
		}
		return OptionsMenu.instance;
	}

	/**
	 * Paints the content of this Menu
	 * 
	 * @param g
	 *            Draw context
	 * @param midYPos
	 *            mid Y-coordinate of menu
	 */
	public void paintContent(Graphics g, int midYPos) {
		// The per-item x offsets are indexed by i, so that array must have at least itemCount
		// entries.
		int[] itemOffsets = Constants.optionsMenuOffsets;

		loadImages();

		for (int i = 0; i < itemCount; i++) {
			// clip
			g.setClip(posX + itemOffsets[i] - 30, midYPos - 15 * itemCount / 2
					+ i * 15, 61, 16);
			// draw
			backgroundImage.drawImage(g, posX + itemOffsets[i] - 30
					- ((selectedIndex == i) ? 61 : 0), midYPos - 15 * itemCount
					/ 2 + i * 15 - i * 16, 0);
		}
	}

	/**
	 * Called when an item is activated
	 */
	public void activateItem() {
		switch (state) {
		case 0:
			switch (selectedIndex) {
			case 0:
				Game.getInstance().saveProgress(); // save game
				showMessage(Game.getInstance().config.getString("sys.save"), true, false);
				break;
			case 1:
				showMenu();
				break;
			case 2:
				state = 3;
				break;
			case 3:
				showMessage(Game.getInstance().config.getString("sys.quitToMenu"), true, true);
				break;
			}
			;
			break;
		}
	}

	/**
	 * Called when the back button is pressed
	 */
	public void goBack() {
		switch (state) {
		case 1:
			switch (selectedIndex) {
			case 0:
				state = 0;
				break;
			// Index 3 in state 1 saves the game and returns to the scene; other indexes do nothing
			// here.
			case 3:
				Game.getInstance().saveProgress(); // save game
				selectItem();
				this.snapToHome();
				this.visible = false;
				Game.getInstance().setScene(Scene.getInstance(), null);
				break;
			}
			;
			break;
		}
	}

	/**
	 * Snaps the menu onto the home position
	 */
	public void selectItem() {
		OptionsMenu.getInstance().setTargetToHome();
		HudManager.getInstance().state = 0;
	}

	/**
	 * Called when the menu is going to be closed
	 */
	public void onClose() {
		super.onClose();

		backgroundImage = CachedImage.unload(backgroundImage);
	}
}
