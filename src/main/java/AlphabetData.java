/*
 * Draws text with a bitmap font held in a sprite sheet. Each character becomes a frame index, the
 * line is measured for its anchor, and the frames are then drawn with one-pixel gaps.
 */
import javax.microedition.lcdui.Graphics;

public class AlphabetData {
	private App app;
	protected SpriteSheet fontSheet = null;

	public AlphabetData(App game, String fontFilename) {
		app = game;
		fontSheet = app.loadSprites(fontFilename);
	}

	/**
	 * Anchor bit 8 right-aligns and bit 1 centres; e.g. three 4-pixel glyphs measure 14, so
	 * centring moves x left by 7.
	 */
	protected void drawText(Graphics g, String text, int x, int y,
			int anchor) {
		byte[] glyphs = toGlyphs(text);
		int textWidth = 0;
		int i;
		for (i = 0; i < glyphs.length; i++)
			textWidth += fontSheet.getFrameWidth(glyphs[i]);
		// one pixel gap between glyphs
		textWidth += glyphs.length - 1;
		if ((anchor & 8) == 8)
			x -= textWidth;
		else if ((anchor & 1) == 1)
			x -= textWidth / 2;
		for (i = 0; i < glyphs.length; i++)
			x += fontSheet.drawFrame(g, glyphs[i], x, y,
					4 | 16) + 1;
	}

	/**
	 * The glyph index is the character's position in abc, so the frames in the font sheet must
	 * follow the same order.
	 */
	protected byte[] toGlyphs(String text) {
		final String abc = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789" + "!?/.,:;\"'()[]<>=-#*%{}+_@$ ";
		byte[] arr = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {			
			arr[i] = (byte) abc.indexOf(text.charAt(i));
			// unknown characters are drawn as the last glyph (space)
			if (arr[i] == -1)
				arr[i] = (byte)(abc.length() - 1);
		}
		return arr;
	}

	protected int getLineSpacing() {
		return 6;
	}
}
