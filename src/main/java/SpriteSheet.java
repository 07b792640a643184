/*
 * Draws rectangular frames cut from one shared image, using a clip to show only the frame and
 * Nokia DirectGraphics to apply the flips and rotation stored with each frame. The image and the
 * frames table are set outside the constructor and must be in place before any drawing.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
	private App app;
	protected Image image = null;

	// each frame: x, y, width, height, transform
	protected int[][] frames;
	
	public SpriteSheet(App game) {
		app = game;
	}
	
	public int drawFrame(Graphics g, int frame, int x, int y, int anchor) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();

		int grabX = frames[frame][0];
		int grabY = frames[frame][1];
		int grabWidth = frames[frame][2];
		int grabHeight = frames[frame][3];
		
		// Мирорим горизонтально или вертикально
		if ((frames[frame][4] & 0x2000) != 0) {
			grabX = image.getWidth() - grabX - grabWidth;
		}
		if ((frames[frame][4] & 0x4000) != 0) {
			grabY = image.getHeight() - grabY - grabHeight;
		}

		// Поворачиваем
		switch (frames[frame][4] & 0x1ff)
		{
			// DirectGraphics transforms the whole image, so the frame rectangle is remapped into
			// the transformed image's coordinates, and width and height swap for 90 and 270; e.g.
			// at 180, a frame at x=10 with width 8 in a 64-wide image is grabbed at x=46.
			case 90:
				grabY = image.getWidth() - grabX - grabWidth;
				grabX = frames[frame][1];

				grabWidth = grabHeight;
				grabHeight = frames[frame][2];
				break;
			case 180:
				grabX = image.getWidth() - grabX - grabWidth;
				grabY = image.getHeight() - grabY - grabHeight;
				break;
			case 270:
				grabX = image.getHeight() - grabY - grabHeight;
				grabY = frames[frame][0];

				grabWidth = grabHeight;
				grabHeight = frames[frame][2];
				break;
			default:
				break;
		}

		if ((anchor & 8) == 8)
			x -= grabWidth;
		else if ((anchor & 1) == 1)
			x -= grabWidth / 2;
		if ((anchor & 32) == 32)
			y -= grabHeight;

		// clipRect narrows the caller's clip, and the old clip is restored afterwards so that
		// later drawing is not cut off.
		g.clipRect(x, y, grabWidth, grabHeight);

		DirectUtils.getDirectGraphics(g).drawImage(image, x - grabX,
				y - grabY, 16 | (Graphics.TOP | Graphics.LEFT),
				frames[frame][4]);
		g.setClip(oldX, oldY, oldWidth, oldHeight);
		// Returns the on-screen width, which for 90 and 270 is the frame's stored height.
		return grabWidth;
	}

	public int getFrameWidth(int frame) {
		return frames[frame][2];
	}

	public int getFrameHeight(int frame) {
		return frames[frame][3];
	}

	public Image createFrameImage(int frame) {
		Image img = Image.createImage(frames[frame][2], frames[frame][3]);
		drawFrame(img.getGraphics(), frame, 0, 0, Graphics.TOP | Graphics.LEFT);
		return img;
	}
}
