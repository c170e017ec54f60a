/*
 * Shows the medal collection as a fixed grid of 15 slots, five per row, filling the first slots
 * from Game's medal list and drawing an empty-slot image in the rest. A selection index moves
 * around the grid on key bits and wraps at the edges. Every move aims the shared Cursor at the
 * chosen slot, and tick moves the cursor toward that target. The selected medal's name and
 * description are drawn below the grid, and bit 1 without bit 2 returns to HudManager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMenuScreen extends Screen {
	private static GameMenuScreen instance;

	private CachedImage background;

	private int selectedIndex;

	private int selectedY;

	private GameMenuScreen() {
	}

	public static GameMenuScreen getInstance() {
		if (instance == null) {
			instance = new GameMenuScreen();
		}

		return instance;
	}

	/**
	 * Resets the selection to slot 0 and aims the cursor 22 px right of and 26 px below the slot's
	 * corner, which is (27, 46) here.
	 */
	public void updateAll(Vector args) {
		background = CachedImage.load("/bgAchievement.png", false);
		visible = true;
		selectedIndex = 0;
		// Fixed top of the medal text block drawn under the grid.
		selectedY = 136;
		Cursor.getInstance().setTarget(slotX(selectedIndex) + 22, slotY(selectedIndex) + 26);
	}

	public void update() {
	}

	public void render(Graphics graphics) {
		graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
		graphics.setColor(2828834);
		graphics.fillRect(0, 0, Constants.viewX, Constants.viewY);
		background.drawClipped(graphics, 0, 0, 0, 0, 0, 0, Constants.viewX, Constants.viewY);

		for (int i = 0; i < 15; ++i) {
			if (i < Game.getInstance().medals.size()) {
				((Medal) Game.getInstance().medals.elementAt(i)).drawBadge(graphics, slotX(i), slotY(i),
						Game.getInstance().medalIcon, Game.getInstance().badgeIcon);
			} else {
				graphics.setClip(0, 0, Constants.viewX, Constants.viewY);
				Game.getInstance().emptySlot.drawImage(graphics, slotX(i), slotY(i), 0);
			}
		}

		// Only a filled slot shows text, so selecting an empty slot leaves the text area blank.
		if (selectedIndex < Game.getInstance().medals.size()) {
			Medal medal = (Medal) Game.getInstance().medals.elementAt(selectedIndex);
			if (medal != null) {
				int y = selectedY;
				medal.drawName(graphics, 14, y, 0, 10, 132, 156, 70);
				medal.drawInfo(graphics, 14, y + Constants.lineHeight + 1, 0, 10, 132, 156, 70);
			}
		}

		Game.getInstance().drawHud(graphics);
		Cursor.getInstance().paint(graphics);
	}

	/**
	 * The column is index mod 5, with slots 33 px apart starting at x 5. Slot 7 is in column 2, so
	 * x = 5 + 66 = 71.
	 */
	private int slotX(int index) {
		byte columns = 5;
		int column = index % columns;
		int slotWidth = 33;
		return 5 + column * slotWidth;
	}

	/**
	 * The row is index / 5, with rows 34 px apart starting at y 20. Slot 7 is in row 1, so y = 54.
	 */
	private int slotY(int index) {
		byte columns = 5;
		int row = index / columns;
		int slotHeight = 34;
		return 20 + slotHeight * row;
	}

	public void tick() {
		Cursor.getInstance().moveTowardTarget();
	}

	public void handleTouch(BitFlags input) {
		int slotCount = 15;
		int rowCount = 3;
		boolean moved = false;
		if (input.isBitSet(3)) {
			// Moving a row up subtracts 5, and from the top row it wraps to the same column on the
			// bottom row, for example 2 → -3 → 12.
			selectedIndex -= 5;
			if (selectedIndex < 0) {
				selectedIndex += rowCount * 5;
				if (selectedIndex >= slotCount) {
					selectedIndex -= 5;
				}
			}

			moved = true;
		} else if (input.isBitSet(4)) {
			// Moving down wraps the other way, for example 12 → 17 → 2.
			selectedIndex += 5;
			if (selectedIndex > slotCount - 1) {
				selectedIndex -= rowCount * 5;
				if (selectedIndex < 0) {
					selectedIndex += 5;
				}
			}

			moved = true;
		} else if (input.isBitSet(5)) {
			--selectedIndex;
			// Java's % keeps the sign, so -1 % 5 is -1 and slot 0 needs its own check. Leaving
			// column 0 wraps to column 4 of the same row, for example 5 → 4 → 9, and 0 → -1 → 4.
			if (selectedIndex % 5 == 4 || selectedIndex == -1) {
				selectedIndex += 5;
			}

			if (selectedIndex >= slotCount) {
				selectedIndex = slotCount - 1;
			}

			moved = true;
		} else if (input.isBitSet(6)) {
			++selectedIndex;
			if (selectedIndex >= slotCount) {
				// Stepping past the last slot goes back to the start of the last row: 14 → 15 → 14
				// / 5 * 5 = 10. Otherwise, leaving column 4 returns to column 0 of the same row,
				// for example 9 → 10 → 5.
				selectedIndex = (selectedIndex - 1) / 5 * 5;
			} else if (selectedIndex % 5 == 0 && selectedIndex >= 5) {
				selectedIndex -= 5;
			}

			moved = true;
		} else if (!input.isBitSet(2) && input.isBitSet(1)) {
			Game.getInstance().setScene(HudManager.getInstance(), null);
		}

		if (moved) {
			Cursor.getInstance().setTarget(slotX(selectedIndex) + 22, slotY(selectedIndex) + 26);
		}

	}

	public void handleRelease(BitFlags input) {
	}

	public void reset() {
		visible = false;
	}
}
