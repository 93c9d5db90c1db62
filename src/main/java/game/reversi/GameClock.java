package game.reversi;

import java.io.Serializable;

/**
 * A stopwatch: it adds up the time it runs between start and stop, in milliseconds.
 */
public class GameClock implements Serializable {

	public long elapsed;
	public long startTime;
	public boolean running;

	public void start() {
		startWithOffset(0L);
	}

	/**
	 * Starts the clock as if it had started offset ms ago; a negative offset gives that much time
	 * before the clock counts.
	 */
	public void startWithOffset(long offset) {
		if (running) {
			stop();
		}
		startTime = System.currentTimeMillis() - offset;
		running = true;
	}

	public void stop() {
		if (running) {
			elapsed = getElapsed();
			running = false;
		}
	}

	public long getElapsed() {
		if (running) {
			return elapsed + Math.max(0L, System.currentTimeMillis() - startTime);
		}
		return elapsed;
	}

	/**
	 * A clock is stored stopped, holding the time counted up to the save, so that a restored game
	 * does not count the time it spent saved.
	 */
	private Object writeReplace() {
		GameClock saved = new GameClock();
		saved.elapsed = getElapsed();
		return saved;
	}

	/**
	 * Sets the time counted so far; a running clock goes on from it.
	 */
	public void setElapsed(long ms) {
		elapsed = ms;
		if (running) {
			startTime = System.currentTimeMillis();
		}
	}
}
