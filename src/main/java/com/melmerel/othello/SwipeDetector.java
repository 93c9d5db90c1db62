package com.melmerel.othello;

import android.view.MotionEvent;

/**
 * Turns a touch gesture into a swipe: a finger that goes down and up again after moving far
 * enough, mostly along one axis, is a swipe in that direction. Velocities are pixels per second.
 */
public class SwipeDetector {

	public interface SwipeListener {
		void onSwipeUp(int xVelocity, int yVelocity);

		void onSwipeDown(int xVelocity, int yVelocity);

		void onSwipeLeft(int xVelocity, int yVelocity);

		void onSwipeRight(int xVelocity, int yVelocity);
	}

	public static final float MIN_DISTANCE = 60;

	public final SwipeListener listener;
	public boolean down = false;
	public float startX;
	public float startY;
	public long startTime;

	public SwipeDetector(SwipeListener listener) {
		this.listener = listener;
	}

	/**
	 * @return true when the event ended a swipe and the listener was told
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			startX = event.getX();
			startY = event.getY();
			startTime = event.getEventTime();
			return false;
		}
		if (event.getAction() != MotionEvent.ACTION_UP || !down) {
			return false;
		}
		down = false;
		float dx = event.getX() - startX;
		float dy = event.getY() - startY;
		if (Math.max(Math.abs(dx), Math.abs(dy)) < MIN_DISTANCE) {
			return false;
		}
		long time = Math.max(1, event.getEventTime() - startTime);
		int vx = (int) (dx * 1000 / time);
		int vy = (int) (dy * 1000 / time);
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				listener.onSwipeLeft(vx, vy);
			} else {
				listener.onSwipeRight(vx, vy);
			}
		} else if (dy < 0) {
			listener.onSwipeUp(vx, vy);
		} else {
			listener.onSwipeDown(vx, vy);
		}
		return true;
	}

	public void reset() {
		down = false;
	}
}
