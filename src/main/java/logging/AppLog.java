package logging;

import android.util.Log;

/**
 * The app's one log: every record goes to android.util.Log under the app's tag.
 */
public final class AppLog {

	public static final String TAG = "Othello";

	public static void trace(String message) {
		Log.v(TAG, message);
	}

	public static void verbose(String message) {
		Log.v(TAG, message);
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void warn(Throwable e, String message) {
		Log.w(TAG, message, e);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(Throwable e, String message) {
		Log.e(TAG, message, e);
	}
}
