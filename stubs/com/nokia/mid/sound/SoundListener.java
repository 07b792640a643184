/*
 * Stand-in for the Nokia sound API's SoundListener, which no registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
