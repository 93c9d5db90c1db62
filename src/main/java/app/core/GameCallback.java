package app.core;

/**
 * Told by the ad provider when what it offers changes (for example a purchase); it may be called
 * off the main thread.
 */
public interface GameCallback {
	void onUpdate();
}
