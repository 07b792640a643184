/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawImage applies the
 * manipulation through MIDP 2 drawRegion: the flips (0x2000 horizontal, 0x4000 vertical) first,
 * then the rotation of 90, 180 or 270 degrees counter-clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & FLIP_VERTICAL) != 0);
		// a vertical flip is a horizontal one turned by 180 degrees
		int ccw = (manipulation & 0x1ff) + ((manipulation & FLIP_VERTICAL) != 0 ? 180 : 0);
		int transform;
		switch ((360 - ccw % 360) % 360) {
			case 90:
				transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
				break;
			case 180:
				transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
				break;
			case 270:
				transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
				break;
			default:
				transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
