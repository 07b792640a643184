/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that covers
 * the whole screen. With no Commands of its own, the host hands the soft keys to keyPressed as
 * -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
