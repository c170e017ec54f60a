/*
 * Runs the base hub, a menu of icons that leads to map selection, the medal grid, the research
 * screen, the options overlay, or straight back into the saved battle. An integer state picks
 * which painter and input handler run, since render, tick and handleTouch all switch on it. Tick
 * also advances the dialog band, the message panel slide and the cursor. Messages queued through
 * addMessage are shown one at a time and only while the hub is idle in state 0. updateAll loads
 * images and starts the menu music, and reset stops the music and unloads most of what updateAll
 * loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class HudManager extends Screen {
	private static HudManager instance;

	private CachedImage background;

	private CachedImage endlessBack;

	private CachedImage[] mapPreviews;

	private CachedImage mapLocked;

	private CachedImage numLevel;

	private CachedImage endlessLocked;

	public MidiPlayer music;

	/**
	 * Index into Constants.iconPositions and baseChoices; updateAll starts it at 3, the entry that
	 * resumes the saved battle.
	 */
	private int menuIndex;

	/**
	 * Selected map in the level-select strip; neither updateAll nor openMapSelect resets it, so it
	 * is kept between visits.
	 */
	private int levelIndex;

	/**
	 * Difficulty row in the level select, 0 or 1, used to index availableDifficulty.
	 */
	private int rowIndex;

	// 0 menu, 1 map select, 2 dialog, 3 options, 4/5/6 message panel sliding in, waiting for a key, sliding out
	public int state;

	private CachedImage[] baseChoices;

	private Animation triUp;

	private Animation triDown;

	private Animation triLeft;

	private Animation triRight;

	/**
	 * Parallel queues in which each message has its icon index at the same position in
	 * messageArgs, with -1 meaning no icon.
	 */
	private Vector messages = new Vector();

	private Vector messageArgs = new Vector();

	private String currentMessage;

	/**
	 * Icon index of the message on screen; paintMessagePanel draws a medal icon only when this is
	 * above -1.
	 */
	private int highlight;

	/**
	 * Top-left corner of the message panel; panelY is the value animated during states 4 and 6.
	 */
	private int panelX;

	private int panelY;

	private HudManager() {
	}

	public static HudManager getInstance() {
		if (instance == null) {
			instance = new HudManager();
		}
		return instance;
	}

	/**
	 * Every call reloads the background and menu icons, which reset unloads, while the arrow
	 * animations and several other images are kept from earlier calls when already present.
	 */
	public void updateAll(Vector args) {
		state = 0;
		background = CachedImage.load("/bgBasement.png", false);
		baseChoices = new CachedImage[Constants.iconPositions.length];

		for (int i = 0; i < baseChoices.length; ++i) {
			baseChoices[i] = CachedImage
					.load("/baseChoise" + i + ".png", false);
		}

		if (triUp == null) {
			triUp = new Animation("/triUp.sprite", "/triUp.png", false);
		}

		if (triDown == null) {
			triDown = new Animation("/triDown.sprite", "/triDown.png", false);
		}

		// The left and right arrows share one sheet, which is passed as a raw image to both
		// animations.
		CachedImage horizon = CachedImage.load("/triHorizon.png", false);
		if (triLeft == null) {
			triLeft = new Animation("/triLeft.sprite", horizon.getImage(), false);
		}

		if (triRight == null) {
			triRight = new Animation("/triRight.sprite", horizon.getImage(), false);
		}

		visible = true;
		menuIndex = 3;
		if (numLevel == null) {
			numLevel = CachedImage.load("/numLevel.png", false);
		}

		Cursor.getInstance().resetPosition();
		if (Game.getInstance().medalIcon == null) {
			Game.getInstance().medalIcon = CachedImage.load("medal.png", false);
		}

		if (Game.getInstance().infoBackground == null) {
			Game.getInstance().infoBackground = CachedImage.load("bgInfo.png", false);
		}

		if (endlessBack == null) {
			endlessBack = CachedImage.load("uiEndlessBack.png", false);
		}

		if (mapPreviews == null) {
			mapPreviews = new CachedImage[Game.getInstance().mapCount];

			for (int i = 0; i < mapPreviews.length; ++i) {
				mapPreviews[i] = CachedImage
						.load("/mapPreview" + i + ".png", false);
			}
		}

		if (mapLocked == null) {
			mapLocked = CachedImage.load("/mapPreviewLocked.png", false);
		}

		if (endlessLocked == null) {
			endlessLocked = CachedImage.load("/uiEndlessLocked.png", false);
		}

		// A non-null args opens the dialog band straight away, using the byte value of its first
		// element. The 53 passed here matches the band height that paintSaveProgress reserves.
		if (args != null) {
			state = 2;
			Dialog.getInstance().init(((Integer) args.elementAt(0)).byteValue(), Constants.charWidth, Constants.lineHeight,
					Constants.viewX - 16, 53, true, true);
		}

		Game.getInstance().pause();

		// Medal checks run before showNextMessage, so a message queued by then can show at once;
		// in state 2 it waits for the dialog to finish.
		for (int i = 0; i < Game.getInstance().medals.size(); ++i) {
			((Medal) Game.getInstance().medals.elementAt(i)).checkUnlock();
		}

		showNextMessage();
		start();
	}

	/**
	 * Builds the left arrow on demand, so it is available even before updateAll has created it.
	 */
	public Animation getTriLeft() {
		if (triLeft == null) {
			CachedImage horizon = CachedImage.load("/triHorizon.png", false);
			triLeft = new Animation("/triLeft.sprite", horizon.getImage(), false);
		}

		return triLeft;
	}

	public Animation getTriRight() {
		if (triRight == null) {
			CachedImage horizon = CachedImage.load("/triHorizon.png", false);
			triRight = new Animation("/triRight.sprite", horizon.getImage(), false);
		}

		return triRight;
	}

	/**
	 * Queues a message with icon -1, so its panel shows text only.
	 */
	public void addMessage(String message) {
		messages.addElement(message);
		messageArgs.addElement(new Integer(-1));
	}

	/**
	 * Queues a message whose panel also shows medal icon number iconIndex, taken from the medal
	 * strip.
	 */
	public void addMessageWithColor(String message, int iconIndex) {
		messages.addElement(message);
		messageArgs.addElement(new Integer(iconIndex));
	}

	/**
	 * Takes the oldest queued message only while the hub is idle in state 0, so the dialog,
	 * options, level select or a panel already on screen all hold back the queue. removeElement
	 * drops the first equal element, which is the head that was just read.
	 */
	private void showNextMessage() {
		if (state == 0 && messages.size() > 0) {
			String message = (String) messages.firstElement();
			Integer iconIndex = (Integer) messageArgs.firstElement();
			showMessage(message, iconIndex.intValue());
			messages.removeElement(message);
			messageArgs.removeElement(iconIndex);
		}

	}

	/**
	 * Starts the slide-in from panelY -60, above the view, with the panel's left edge 87 px left
	 * of the screen centre.
	 */
	private void showMessage(String message, int iconIndex) {
		state = 4;
		currentMessage = message;
		highlight = iconIndex;
		panelY = -60;
		panelX = Constants.viewX / 2 - 87;
	}

	/**
	 * Reloads the strip images if reset freed them, then puts the cursor on difficulty row 0 at
	 * (142, 126) to match rowIndex 0.
	 */
	private void openMapSelect() {
		if (endlessBack == null) {
			endlessBack = CachedImage.load("uiEndlessBack.png", false);
		}

		if (mapPreviews == null) {
			mapPreviews = new CachedImage[Game.getInstance().mapCount];

			for (int i = 0; i < mapPreviews.length; ++i) {
				mapPreviews[i] = CachedImage
						.load("/mapPreview" + i + ".png", false);
			}
		}

		rowIndex = 0;
		Cursor.getInstance().setTarget(142, 126);
		state = 1;
	}

	private void openOptions() {
		state = 3;
		OptionsMenu.getInstance().enter();
	}

	/**
	 * OptionsMenu and the cursor are painted on top in every state.
	 */
	public void render(Graphics graphics) {
		background.drawClipped(graphics, 0, 0, 0, 0, 0, 0, Constants.viewX, Constants.viewY);
		switch (state) {
		case 0:
		case 3:
			paintMenuItems(graphics);
			break;
		case 1:
			paintLevelSelect(graphics);
			break;
		case 2:
			paintMenuItems(graphics);
			paintSaveProgress(graphics);
			break;
		case 4:
		case 5:
		case 6:
			paintMenuItems(graphics);
			paintMessagePanel(graphics);
			break;
		default:
			break;
		}

		OptionsMenu.getInstance().paint(graphics);
		Cursor.getInstance().paint(graphics);
	}

	private void paintMessagePanel(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		Game.getInstance().infoBackground.drawImage(graphics, panelX, panelY, 0);
		if (highlight > -1) {
			// medalIcon is a strip of 34 px wide icons. Clipping to one cell and shifting the
			// strip left by highlight * 34 shows only that icon; icon 2, for example, is drawn at
			// panelX + 9 - 68.
			graphics.setClip(panelX + 9, panelY + 10, 34, 38);
			Game.getInstance().medalIcon.drawImage(graphics, panelX + 9 - highlight * 34, panelY + 10, 0);
		}

		GraphicsUtil.drawWrappedText(graphics, currentMessage.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0,
				115, panelX + 52, panelY + 9, 0, panelX + 52, panelY + 9, 152, 40, 16777215, true, false, 0);
		// The key prompt only appears once the panel has stopped, in state 5, and is centred using
		// the font's width of the string.
		if (state == 5) {
			String prompt = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0443";
			GraphicsUtil.drawWrappedText(graphics, prompt.toCharArray(), Game.getInstance().font, Constants.lineHeight, 0, 150,
					Constants.viewX / 2 - Game.getInstance().font.stringWidth(prompt) / 2, panelY + 62, 0, 0, 0,
					Constants.viewX, Constants.viewY, 16777215, true, true, 0);
		}

	}

	private void paintSaveProgress(Graphics graphics) {
		if (state == 2) {
			graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
			graphics.setColor(0);
			// The black band at the bottom is 53 + 16 = 69 px tall, and the dialog is drawn 8 px
			// in from its edges.
			graphics.fillRect(0, Constants.viewY - 53 - 16, Constants.viewX, 69);
			Dialog.getInstance().paint(graphics, 8, Constants.viewY - 8 - 53, Game.getInstance().font, 16777215, false, 0);
			graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
			Dialog.getInstance().paintPortrait(graphics, Constants.viewX, Constants.viewY - 53 - 16);
		}
	}

	private void paintLevelSelect(Graphics graphics) {
		endlessBack.drawClipped(graphics, Constants.viewX / 2, 20, 17, 0, 0, 0, Constants.viewX, Constants.viewY);
		// left is the left edge of the centred strip background; maps are laid out starting 9 px
		// inside it.
		int left = Constants.viewX / 2 - endlessBack.getImage().getWidth() / 2;
		int x = left + 9;
		int y = 29;

		CachedImage preview;
		for (int i = 0; i < mapPreviews.length; ++i) {
			if (Game.getInstance().unlocked[i]) {
				preview = mapPreviews[i];
			} else {
				preview = mapLocked;
			}

			// the selected map is shown wide, the others as narrow strips
			if (levelIndex == i) {
				// A wide slot advances x by 124 px plus a 1 px gap; narrow strips advance it by 16
				// + 1.
				preview.drawClipped(graphics, x - 16, y, 0, 0, x, y, 124, 62);
				x += 125;
			} else {
				preview.drawClipped(graphics, x, y, 0, 0, x, y, 16, 62);
				x += 17;
			}
		}

		int arrowOffset = 74;
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		triLeft.draw(graphics, Constants.viewX / 2 - arrowOffset, 60);
		triRight.draw(graphics, Constants.viewX / 2 + arrowOffset, 60);
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);

		// Two difficulty rows sit 25 px apart from y 115, matching the cursor targets 126 and 151
		// used in handleLevelInput. A row shows its counter only when the map is unlocked and that
		// difficulty is available, which is the same test that allows starting it.
		for (int row = 0; row < 2; ++row) {
			if (Game.getInstance().unlocked[levelIndex] && Game.getInstance().availableDifficulty[row]) {
				GraphicsUtil.drawNumber(graphics, ResearchScreen.getInstance().getNumImage().getImage(),
						Medal.counters[levelIndex][row], 0, left + 96, 115 + row * 25 + 4, -1, 1, 0, false, null, 0);
			} else {
				graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
				endlessLocked.drawImage(graphics, left + 9, 115 + row * 25, 0);
			}
		}

		Game.getInstance().drawHud(graphics);
	}

	private void paintMenuItems(Graphics graphics) {
		for (int i = 0; i < Constants.iconPositions.length; ++i) {
			baseChoices[i].drawClipped(graphics, Constants.iconPositions[i][0], Constants.iconPositions[i][1], 17,
					0, 0, 0, Constants.viewX, Constants.viewY);
			// The selected item is drawn a second time, with arrows above and below it, and only
			// while the menu itself takes input in state 0.
			if (menuIndex == i && state == 0) {
				baseChoices[i].drawClipped(graphics, Constants.iconPositions[i][0], Constants.iconPositions[i][1],
						17, 0, 0, 0, Constants.viewX, Constants.viewY);
				triUp.draw(graphics, Constants.iconPositions[i][0], Constants.iconPositions[i][1] - 4);
				triDown.draw(graphics, Constants.iconPositions[i][0],
						Constants.iconPositions[i][1] + baseChoices[i].getImage().getHeight() + 4);
			}
		}

		CachedImage digits = numLevel;
		// The saved level and difficulty are stored counting from 0 and shown counting from 1.
		GraphicsUtil.drawNumber(graphics, digits.getImage(), Game.getInstance().savedLevel + 1, 0,
				Constants.iconPositions[3][0] + 32, Constants.iconPositions[3][1] + 12, 0, 1, 0, false, null, 0);
		GraphicsUtil.drawNumber(graphics, digits.getImage(), Game.getInstance().savedDifficulty + 1, 0,
				Constants.iconPositions[3][0] + 45, Constants.iconPositions[3][1] + 12, 0, 1, 0, false, null, 0);
		// The options overlay in state 3 is drawn without the HUD.
		if (state != 3) {
			Game.getInstance().drawHud(graphics);
		}

	}

	/**
	 * Queued messages are taken before the slide advances, and a panel that finishes sliding out
	 * pulls in the next message within the same tick.
	 */
	public void tick() {
		for (int i = 0; i < Game.getInstance().medals.size(); ++i) {
			((Medal) Game.getInstance().medals.elementAt(i)).checkUnlock();
		}

		showNextMessage();
		triUp.tick();
		triDown.tick();
		triLeft.tick();
		triRight.tick();
		Cursor.getInstance().moveTowardTarget();
		OptionsMenu.getInstance().update();
		updateProgress();
		updateTransition();
	}

	private void updateTransition() {
		switch (state) {
		case 4:
			int shownY = Constants.viewY / 2;
			// Slides down until panelY reaches half the view height, then waits for a key in state
			// 5.
			panelY = GraphicsUtil.moveTowards(panelY, shownY, 2);
			if (panelY == shownY) {
				state = 5;
			}
			break;
		case 6:
			int hiddenY = Constants.viewY + 30;
			// Slides on past the bottom edge, then returns to the menu and shows the next queued
			// message, if there is one.
			panelY = GraphicsUtil.moveTowards(panelY, hiddenY, 2);
			if (panelY == hiddenY) {
				state = 0;
				showNextMessage();
			}
		}

	}

	private void updateProgress() {
		// The menu stays blocked while the dialog band is up and returns to state 0 once Dialog
		// reports that it has finished.
		if (state == 2) {
			Dialog.getInstance().updateScroll();
			if (Dialog.getInstance().isFinished()) {
				state = 0;
			}
		}

	}

	public void handleTouch(BitFlags input) {
		switch (state) {
		case 0:
			handleMenuInput(input);
			break;
		case 1:
			handleLevelInput(input);
			break;
		case 2:
			handleSaveInput(input);
			break;
		case 3:
			handleOverlayInput(input);
			break;
		// Input is ignored while the panel slides in or out.
		case 4:
		default:
			break;
		case 5:
			// Bit 2 dismisses the panel once it has stopped.
			if (input.isBitSet(2)) {
				state = 6;
			}
		}

	}

	private void handleSaveInput(BitFlags input) {
		Dialog.getInstance().handleInput(input, 4, 2);
	}

	private void handleLevelInput(BitFlags input) {
		// Rows wrap between 0 and 1. The cursor moves 25 px per step and snaps to the absolute row
		// position when it wraps, so going up from row 0 selects row 1 at y 151.
		if (input.isBitSet(3)) {
			--rowIndex;
			Cursor.getInstance().moveTarget(0, -25);
			if (rowIndex < 0) {
				rowIndex = 1;
				Cursor.getInstance().setTarget(142, 151);
			}
		} else if (input.isBitSet(4)) {
			++rowIndex;
			Cursor.getInstance().moveTarget(0, 25);
			if (rowIndex > 1) {
				rowIndex = 0;
				Cursor.getInstance().setTarget(142, 126);
			}
		} else if (input.isBitSet(5)) {
			// Left and right cycle through all mapCount maps with wraparound.
			--levelIndex;
			if (levelIndex < 0) {
				levelIndex = Game.getInstance().mapCount - 1;
			}
		} else if (input.isBitSet(6)) {
			++levelIndex;
			if (levelIndex > Game.getInstance().mapCount - 1) {
				levelIndex = 0;
			}
		} else if (input.isBitSet(2)) {
			// Starting needs the map unlocked and the difficulty available. The battle receives
			// false, the map and the row, whereas the saved-game entry passes true as its first
			// argument.
			if (Game.getInstance().unlocked[levelIndex] && Game.getInstance().availableDifficulty[rowIndex]) {
				state = 0;
				Cursor.getInstance().resetTarget();
				Vector args = new Vector();
				args.addElement(new Boolean(false));
				args.addElement(new Integer(levelIndex));
				args.addElement(new Integer(rowIndex));
				Game.getInstance().setScene(BattleScreen.getInstance(), args);
			}
		} else if (input.isBitSet(1)) {
			// Bit 1 backs out to the menu without starting anything.
			state = 0;
			Cursor.getInstance().resetTarget();
		}

	}

	private void handleMenuInput(BitFlags input) {
		// Up and down wrap over the iconPositions entries.
		if (input.isBitSet(3)) {
			--menuIndex;
			if (menuIndex < 0) {
				menuIndex = Constants.iconPositions.length - 1;
			}
		} else if (input.isBitSet(4)) {
			++menuIndex;
			if (menuIndex >= Constants.iconPositions.length) {
				menuIndex = 0;
			}
		} else if (input.isBitSet(2)) {
			Vector args;
			switch (menuIndex) {
			case 0:
				openMapSelect();
				break;
			case 1:
				Game.getInstance().setScene(GameMenuScreen.getInstance(), null);
				break;
			case 2:
				Game.getInstance().setScene(ResearchScreen.getInstance(), null);
				break;
			// Resumes the battle at the saved level and difficulty.
			case 3:
				args = new Vector();
				args.addElement(new Boolean(true));
				args.addElement(new Integer(Game.getInstance().savedLevel));
				args.addElement(new Integer(Game.getInstance().savedDifficulty));
				Game.getInstance().setScene(BattleScreen.getInstance(), args);
			}
		} else if (input.isBitSet(1)) {
			openOptions();
		}

	}

	private void handleOverlayInput(BitFlags input) {
		OptionsMenu.getInstance().handleKey(input);
	}

	public void handleRelease(BitFlags input) {
	}

	/**
	 * Stops the music first, then frees the images. The arrow animations, mapLocked and
	 * endlessLocked stay loaded, and baseChoices is dropped, so updateAll must run again before
	 * the menu can be painted.
	 */
	public void reset() {
		stop();
		background = CachedImage.unload(background);

		for (int i = 0; i < baseChoices.length; ++i) {
			baseChoices[i] = CachedImage.unload(baseChoices[i]);
		}

		baseChoices = null;
		if (endlessBack != null) {
			endlessBack = CachedImage.unload(endlessBack);
		}

		if (mapPreviews != null) {
			for (int i = 0; i < mapPreviews.length; ++i) {
				mapPreviews[i] = CachedImage.unload(mapPreviews[i]);
			}

			mapPreviews = null;
		}

		Game.getInstance().medalIcon = CachedImage.unload(Game.getInstance().medalIcon);
		Game.getInstance().infoBackground = CachedImage.unload(Game.getInstance().infoBackground);
		AnimatedSprite.clearCache();
		numLevel = CachedImage.unload(numLevel);
		visible = false;
	}

	public void update() {
	}

	/**
	 * Creates the player once and keeps it until stop; it plays only when music is enabled in
	 * Game.
	 */
	public void start() {
		if (music == null) {
			music = new MidiPlayer("/base.mid", "audio/midi", true, true);
		}

		if (Game.getInstance().musicOn) {
			music.play();
		}

		super.start();
	}

	/**
	 * Closing and dropping the player means the next start builds a fresh one.
	 */
	public void stop() {
		if (music != null) {
			music.close();
			music = null;
		}

		super.stop();
	}
}
