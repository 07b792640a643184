/*
 * Shows a wrap-around menu over a background frame: the title from item 0, the selected item in
 * white, and the nearest non-empty items above and below it. Keys move the selection, and fire
 * hands the screen to App.handleMenu.
 */
import javax.microedition.lcdui.Graphics;

public class ListScreen extends BaseCanvas {
	protected App game;
	protected String[] items;
	/**
	 * Index 0 is the title, so the selection ranges over 1..length-1, and the loops need at least
	 * one non-empty item there.
	 */
	protected int selected = 1;
	private int h, y;

	public ListScreen(App g, String[] items) {
		super(g, true);
		game = g;
		this.items = items;

		h = 35;
		// Places the 35-pixel box at y=30, so it ends at the bottom of the 65-pixel screen.
		y = 65 - h;
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, 96, 65);
		game.sprites.drawFrame(g, 0, 0, 0,
				Graphics.TOP | Graphics.LEFT);

		g.setColor(0xffffff);
		g.fillRect(0, y, 96, h);
		g.setFont(App.font);
		g.setColor(0);
		g.drawRect(0, y + 1, 96 - 1, h - 2);

		g.setColor(0xffffff);
		g.fillRect(1, y - game.lineHeight - 3, 96 - 3,
				game.lineHeight + 1);
		g.setColor(0);
		g.drawRect(1, y - game.lineHeight - 4, 96 - 3,
				game.lineHeight + 2);
		g.drawString(items[0], 96 / 2, y - 2 - game.lineHeight,
				Graphics.TOP | Graphics.HCENTER);

		g.setClip(0, y, 96, y + h);
		g.fillRect(1, y + 4 + game.lineHeight, 96 - 2,
				game.lineHeight + 2);

		// next non-empty item below the selection
		int i = selected + 1;
		// Wraps past the end back to index 1, never to the title.
		while (true) {
			if (i >= items.length)
				i = 1;
			if (items[i].length() > 0) {
				g.drawString(items[i], 96 / 2, y + 7 + game.lineHeight * 2,
						Graphics.TOP | Graphics.HCENTER);
				break;
			}
			i++;
		}
		// previous non-empty item above the selection
		i = selected - 1;
		while (true) {
			if (i < 1)
				i = items.length - 1;
			if (items[i].length() > 0) {
				g.drawString(items[i], 96 / 2, y + 3, Graphics.TOP
						| Graphics.HCENTER);
				break;
			}
			i--;
		}

		g.setColor(0xffffff);
		g.drawString(items[selected], 96 / 2, y + 2 + game.lineHeight
				+ 3, Graphics.TOP | Graphics.HCENTER);

		game.sprites.drawFrame(g, 10, 1, 64,
				Graphics.BOTTOM | Graphics.LEFT);

		super.paintContent(g);
	}

	public void keyPressed(int keyCode) {
		if (inactive)
			return;
		super.keyPressed(keyCode);
		if (!isShown())
			return;
		boolean repaint = false;
		int action = this.getGameAction(keyCode);
		// Digit keys override the device game action: 2 and 4 move up, 6 and 8 move down, and 5
		// selects.
		switch (keyCode) {
			case KEY_NUM2:
			case KEY_NUM4:
				action = UP;
				break;
			case KEY_NUM6:
			case KEY_NUM8:
				action = DOWN;
				break;
			case KEY_NUM5:
				action = FIRE;
				break;
			// Soft keys were already dispatched by BaseCanvas.keyPressed, so their action is
			// cleared to keep them from also moving the selection.
			case -7:
			case -6:
				action = 0;
				break;
		}
		switch (action) {
		case UP:
			// E.g. in the main menu, UP from item 2 steps to the empty item 1 and then wraps to 5.
			do {
				selected--;
				if (selected < 1)
					selected = items.length - 1;
			} while (items[selected].length() == 0);
			repaint = true;
			break;
		case DOWN:
			do {
				selected++;
				if (selected >= items.length)
					selected = 1;
			} while (items[selected].length() == 0);
			repaint = true;
			break;
		case FIRE:
			game.handleMenu(this);
			break;
		}
		if (repaint) {
			repaint();
			serviceRepaints();
		}
		Thread.yield();
	}
}
