/*
 * Wraps a string queue and records when a message was last added, when a poll last returned a
 * message and when a check last found it empty, so callers can tell how long traffic has been
 * waiting or quiet.
 */
package game.reversi;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class MessageQueue {

	public Queue messages = new ConcurrentLinkedQueue();

	public static final Logger LOG = Logger.getAnonymousLogger();

	public long lastPutTime;
	public long lastPollTime;
	public long lastEmptyTime;

	public MessageQueue() {
	    lastPutTime = System.currentTimeMillis();
	    lastPollTime = System.currentTimeMillis();
	    lastEmptyTime = System.currentTimeMillis();
	}

	/**
	 * The queue is unbounded, so offer succeeds for any non-null message; a null message throws
	 * NullPointerException instead.
	 */
	public boolean addMessage(String msg) {
		// add a message to queue and return success/failure

		boolean result = messages.offer(msg);

		if (result) {
			lastPutTime = System.currentTimeMillis();
		} else {
			LOG.warning("MessageQueue failed to add message " + msg);
		}

		return result;
	}

	public void clearMessages() {
		messages.clear();
		resetTimes();
	}

	public long getLastPutTime() {
		return lastPutTime;
	}

	public long getLastEmptyTime() {
		return lastEmptyTime;
	}

	public long getLastPollTime() {
		return lastPollTime;
	}

	/**
	 * Not a pure query: each empty result moves lastEmptyTime to now.
	 */
	public boolean checkEmpty() {
		boolean result = messages.isEmpty();
		if (result) {
			lastEmptyTime = System.currentTimeMillis();
		}

		return result;
	}

	/**
	 * An empty poll leaves lastPollTime unchanged.
	 */
	public String pollMessage() {
		String s = (String) messages.poll();
		if (s != null) {
			lastPollTime = System.currentTimeMillis();
		}

		return s;
	}

	public void resetTimes() {
	// reset all three timestamps to the current time

	    lastPutTime = System.currentTimeMillis();
	    lastPollTime = System.currentTimeMillis();
	    lastEmptyTime = System.currentTimeMillis();
	}

}
