/*
 * Drives the title and main menu. It has a title state that any key leaves, a five-item menu list,
 * sound and help sub-screens handled through OptionsMenu, a no-data message and, on the first
 * entry only, a prompt asking whether to play sound. The private state field selects the painter
 * in render and the handler in handleTouch. Menu choices either change that state or hand over to
 * another scene through Game.setScene. Menu music is created in start and closed in stop, which
 * reset calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene extends Screen {
	private static Scene instance;
	private CachedImage background;
	/**
	 * Index into menuLabels, from 0 to 4, wrapped in handleMainMenuInput.
	 */
	private int selectedItem;
	// 0 title, 1 main menu, 2 and 3 option sub-screens, 4 dialog, 5 sound prompt
	private int state;
	private final int soundStateId = 5;
	private final int mainStateId = 0;
	private final int playStateId = 1;
	private final int scoreStateId = 2;
	private final int settingsStateId = 3;
	private final int exitStateId = 4;
	public MidiPlayer music;
	/**
	 * Length of the help text in lines and the current scroll offset, which stays at 0 or below.
	 */
	public int scrollLimitValue = 0;
	public int scrollOffsetValue = 0;
	private CachedImage optionsIcon;
	private CachedImage continueButton;
	private Vector cachedSprites;
	private Vector cachedFrames;
	private Vector cachedSounds;
	private CachedImage[] levelIcons;
	private int scrollTargetY;
	private int homeY;
	/**
	 * Cleared on the first updateAll, so progress loading and the sound prompt happen only once
	 * for the instance.
	 */
	private boolean firstLaunch = true;
	private String[] menuLabels;
	private CachedImage titleImage;

	private Scene() {
	}

	public static Scene getInstance() {
		if (instance == null) {
			instance = new Scene();
		}

		return instance;
	}

	private void loadMenuText() {
		menuLabels = Game.getInstance().config.getStringArray("menu.menu");
		titleImage = CachedImage.load("/menuTitle.png", false);
	}

	private void initMenuLayout() {
	}

	/**
	 * On the first entry the stage is cleared, saved progress is loaded and the stage is reset
	 * before any menu is shown.
	 */
	public void updateAll(Vector args) {
		if (firstLaunch) {
			Game.getInstance().clearStage();
			Game.getInstance().loadProgress();
			Game.getInstance().resetStage();
		}

		background = CachedImage.load("/bgMenu.png", false);
		continueButton = CachedImage.load("/menuContinue.png", false);
		loadMenuText();
		initMenuLayout();
		selectedItem = 0;
		if (firstLaunch) {
			state = 5;
			firstLaunch = false;
		} else {
			state = 0;
		}

		// On the first launch the sound prompt (state 5) decides instead; it calls start when
		// sound is chosen.
		if (state == 0 && Game.getInstance().musicOn) {
			start();
		}

		visible = true;
		homeY = 94;
		scrollTargetY = homeY;
	}

	/**
	 * Creates the menu player once and plays it only when music is on; stop discards it.
	 */
	public void start() {
		if (music == null) {
			music = new MidiPlayer("/menu.mid", "audio/midi", true, true);
		}

		if (Game.getInstance().musicOn) {
			music.play();
		}

		super.start();
	}

	public void stop() {
		if (music != null) {
			music.close();
			music = null;
		}

		super.stop();
	}

	public void render(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		graphics.setColor(12562826);
		graphics.fillRect(0, 0, Constants.viewX, Constants.viewY);
		// The background is drawn at the horizontal centre, 4 px down, over a solid fill.
		background.drawClipped(graphics, Constants.viewX / 2, 4, 17, 0, 0, 0, Constants.viewX, Constants.viewY);
		switch (state) {
		case 0:
			paintMainMenu(graphics);
			break;
		case 1:
			paintMenuList(graphics);
			break;
		case 2:
			paintScores(graphics);
			break;
		case 3:
			paintInfo(graphics);
			break;
		case 4:
			paintMenuList(graphics);
			OptionsMenu.getInstance().paintMessage(graphics);
			break;
		case 5:
			paintSoundPrompt(graphics);
		}

	}

	private void paintSoundPrompt(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		int barHeight = Constants.lineHeight + 4;
		graphics.setColor(0);
		// Draws a black bar lineHeight + 4 tall, centred vertically, with the prompt centred in it
		// using the font's string width.
		graphics.fillRect(0, Constants.viewY / 2 - barHeight / 2, Constants.viewX, barHeight);
		String prompt = "\u0417\u0432\u0443\u043a?";
		GraphicsUtil.drawWrappedText(graphics, prompt.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, 512,
				Constants.viewX / 2 - Game.getInstance().font.stringWidth(prompt) / 2, Constants.viewY / 2 - Constants.lineHeight / 2,
				0, 0, 0, Constants.viewX, Constants.viewY, 16777215, false, false, 0);
		Game.getInstance().drawBackHint(graphics, false);
		Game.getInstance().drawHud(graphics);
	}

	private void paintInfo(Graphics graphics) {
		OptionsMenu.getInstance().paintHelp(graphics);
	}

	private void paintScores(Graphics graphics) {
		OptionsMenu.getInstance().paintSound(graphics);
	}

	private void paintMainMenu(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		// The continue image sits at the horizontal centre, 1 px above the bottom edge.
		continueButton.drawImage(graphics, Constants.viewX / 2, Constants.viewY - 1, 33);
	}

	private void paintMenuList(Graphics graphics) {
		paintBackdrop(graphics);
		paintMenuTitle(graphics);
	}

	private void paintMenuTitle(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		// The title image sits just above the label line, near the bottom of the screen.
		titleImage.drawImage(graphics, Constants.viewX / 2, Constants.viewY - 4 - Constants.lineHeight - 16,
				33);
		// menuLabels needs at least five entries, since selectedItem runs from 0 to 4.
		String label = menuLabels[selectedItem];
		GraphicsUtil.drawWrappedText(graphics, label.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, Constants.viewX,
				Constants.viewX / 2 - Game.getInstance().font.stringWidth(label) / 2, Constants.viewY - 4 - Constants.lineHeight,
				0, 0, 0, Constants.viewX, Constants.viewY, 16759040, true, true, 0);
	}

	private void paintBackdrop(Graphics graphics) {
	}

	public void tick() {
		this.updateLayout();
		switch (state) {
		case 3:
			OptionsMenu.getInstance().updateHud();
			break;
		default:
			break;
		}

	}

	private void updateLayout() {
	}

	/**
	 * State 2 is drawn by paintSound and handled through toggleSound, and state 3 is the help text
	 * moved by handleScrollInput.
	 */
	public void handleTouch(BitFlags input) {
		switch (state) {
		case 0:
			handleIntroInput(input);
			break;
		case 1:
			handleMainMenuInput(input);
			break;
		case 2:
			handleInfoInput(input);
			break;
		case 3:
			handleScrollInput(input);
			break;
		case 4:
			handleOptionsInput(input);
			break;
		case 5:
			handleSoundPromptInput(input);
		}

	}
	
	/**
	 * Bit 0 turns music on and starts the player, and bit 1 turns it off; either choice leads to
	 * the title state, while any other input keeps the prompt.
	 */
	private void handleSoundPromptInput(BitFlags input) {
		if (input.isBitSet(0)) {
			Game.getInstance().musicOn = true;
			start();
			state = 0;
		} else if (input.isBitSet(1)) {
			Game.getInstance().musicOn = false;
			state = 0;
		}
	}

	/**
	 * Handles the no-data message: bit 1 returns to the list and bit 0 starts a new game, and both
	 * reset OptionsMenu's selection.
	 */
	private void handleOptionsInput(BitFlags input) {
		if (input.isBitSet(1)) {
			state = 1;
			OptionsMenu.getInstance().selectedIndex = 0;
		} else if (input.isBitSet(0)) {
			OptionsMenu.getInstance().selectedIndex = 0;
			startNewGame();
		}

	}

	public void handleScrollInput(BitFlags input) {
		int width = Constants.charWidth;
		int lineHeight = Constants.lineHeight;
		if (input.isBitSet(1)) {
			state = 1;
		} else if (input.isBitSet(3)) {
			// A page is the view height minus two lines, rounded down to whole lines. With viewY
			// 208 and lineHeight 16 that is 176. The offset never goes above 0; scrolling up clamps to
			// 0.
			if (scrollOffsetValue
					+ (Constants.viewY - lineHeight * 2) / Constants.lineHeight
					* Constants.lineHeight < 0) {
				scrollOffsetValue += (Constants.viewY - lineHeight * 2)
						/ Constants.lineHeight * Constants.lineHeight;
			} else {
				scrollOffsetValue = 0;
			}
		} else if (input.isBitSet(4)) {
			// Scrolls down only while at least a page of text remains below. With 20 lines of 16
			// px, offset 0 gives 320 - 176 = 144, so the offset moves to -176; after that, 320 -
			// 176 - 176 = -32 stops further scrolling.
			if (scrollLimitValue * Constants.lineHeight
					+ scrollOffsetValue
					- (Constants.viewY - lineHeight * 2) / Constants.lineHeight
					* Constants.lineHeight >= 0) {
				scrollOffsetValue -= (Constants.viewY - lineHeight * 2)
						/ Constants.lineHeight * Constants.lineHeight;
			}
		} else if (input.isBitSet(2)) {
			;
		}

		// Every key, including the bit 1 that leaves, is also passed to OptionsMenu.scrollHelp.
		OptionsMenu.getInstance().scrollHelp(input);
	}

	private void handleInfoInput(BitFlags input) {
		// Bits 5, 6 and 2 toggle sound, and bits 1 and 0 go back to the list.
		if (input.isBitSet(5) || input.isBitSet(6)
				|| input.isBitSet(2)) {
			OptionsMenu.getInstance().toggleSound();
		} else if (input.isBitSet(1) || input.isBitSet(0)) {
			state = 1;
		}

	}

	private void handleIntroInput(BitFlags input) {
		// Any key at all leaves the title for the menu list.
		if (!input.isEmpty()) {
			state = 1;
		}

	}

	private void handleMainMenuInput(BitFlags input) {
		// Bits 3 and 5 both move to the previous item and bits 4 and 6 both move to the next,
		// wrapping over five items.
		if (input.isBitSet(3) || input.isBitSet(5)) {
			--selectedItem;
			if (selectedItem < 0) {
				selectedItem = 4;
			}
		} else if (input.isBitSet(4) || input.isBitSet(6)) {
			++selectedItem;
			if (selectedItem >= 5) {
				selectedItem = 0;
			}
		} else if (input.isBitSet(2)) {
			switch (selectedItem) {
			case 0:
				startNewGame();
				return;
			case 1:
				// Continue needs saved progress. With level 0 and difficulty 0 (or below) the
				// no-data message shows instead, but level 0 with difficulty 1 still continues.
				if (Game.getInstance().savedLevel <= 0 && Game.getInstance().savedDifficulty <= 0) {
					state = 4;
					OptionsMenu.getInstance().showMessage(Game.getInstance().config.getString("sys.noData"), true, true);
				} else {
					Game.getInstance().setScene(HudManager.getInstance(), null);
				}

				return;
			case 2:
				state = 2;
				return;
			case 3:
				state = 3;
				OptionsMenu.getInstance().selectItem();
				OptionsMenu.getInstance().showMenu();
				return;
			case 4:
				// Exit only sets gameMIDlet.exiting and leaves the state unchanged.
				gameMIDlet.exiting = true;
				return;
			default:
				return;
			}
		}

	}

	/**
	 * Saves progress before switching to ResultsScreen, with 0 as its only argument.
	 */
	private void startNewGame() {
		Game.getInstance().saveProgress();
		Vector args = new Vector();
		args.addElement(new Integer(0));
		Game.getInstance().setScene(ResultsScreen.getInstance(), args);
	}

	public void handleRelease(BitFlags input) {
	}

	/**
	 * Frees the images, clears the sprite cache and stops the music, so updateAll must run again
	 * before the next render.
	 */
	public void reset() {
		background = CachedImage.unload(background);
		continueButton = CachedImage.unload(continueButton);
		if (optionsIcon != null) {
			optionsIcon = CachedImage.unload(optionsIcon);
		}

		if (this.titleImage != null) {
			titleImage = CachedImage.unload(titleImage);
		}

		if (levelIcons != null) {
			for (int i = 0; i < 5; ++i) {
				levelIcons[i] = CachedImage.unload(levelIcons[i]);
			}

			levelIcons = null;
		}
		AnimatedSprite.clearCache();
		cachedSprites = null;
		cachedFrames = null;
		cachedSounds = null;
		stop();
		visible = false;
	}

	public void update() {
	}
}
