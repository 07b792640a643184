/*
 * Paces and pauses a thread. pulse blocks while the pauser is inactive, then waits out the rest
 * of the period measured from the previous pulse, so a loop calling it runs one step per period.
 */
class Pauser {
	// one tick of the game is a tenth of a second
	private static final long period = 100;
	private boolean active = true;
	private long time;

	protected synchronized void pulse(int delay) {
		try {
			while (!active)
				wait();
			long rest;
			while ((rest = time + period + delay - System.currentTimeMillis()) > 0)
				wait(rest);
		} catch (InterruptedException e) {
			// an interruption only shortens the wait
		}
		time = System.currentTimeMillis();
	}

	protected synchronized void setActive(boolean active) {
		this.active = active;
		notifyAll();
	}

	protected synchronized void setTime(long time) {
		this.time = time;
	}
}
