/*
 * Stand-in for the Nokia sound API's Sound, which no registry serves. The speaker is a device, so
 * a tone is not heard: its play ends at once, and the listener is told SOUND_STOPPED when a play
 * ends or is stopped.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_STOPPED = 1;

	private SoundListener listener;
	private boolean playing;

	public Sound(byte[] data, int type) {
		if (data == null || type != FORMAT_TONE)
			throw new IllegalArgumentException();
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		playing = true;
		stop();
	}

	public void stop() {
		if (!playing)
			return;
		playing = false;
		if (listener != null)
			listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
