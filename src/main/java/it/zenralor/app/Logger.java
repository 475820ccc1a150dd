package it.zenralor.app;

import android.util.Log;

/**
 * The app Logger, used to log all messages in the app
 * it should be used instead of the default Android one,
 * because it is easy to switch on and off all logs
 * by changing the debug boolean with a single line
 */
public class Logger {

	private Logger(){
		throw new UnsupportedOperationException("this class cannot be instantiated");
	}
	
	/**
	 * Master switch checked by every method. While it is false nothing is written at any level,
	 * whatever the per-level flags say.
	 */
	static private boolean debug = false;

	static private final String TAG = "it.zenralor.app";

	/**
	 * Per-level flags, each combined with debug. Verbose stays off even when debug is on.
	 */
	static private boolean verboseEnabled = false;
	static private boolean infoEnabled = true;
	static private boolean warnEnabled = true;
	static private boolean debugEnabled = true;
	static private boolean errorEnabled = true;
	static private boolean wtfEnabled = true;

	static public void v(String text) {
		if (verboseEnabled && debug) {
			Log.v(TAG, text);
		}
	}

	static public void i(String text) {
		if (infoEnabled && debug) {
			Log.i(TAG, text);
		}
	}

	static public void w(String text) {
		if (warnEnabled && debug) {
			Log.w(TAG, text);
		}
	}

	static public void d(String text) {
		if (debugEnabled && debug) {
			Log.d(TAG, text);
		}
	}

	static public void e(String text) {
		if (errorEnabled && debug) {
			Log.e(TAG, text);
		}
	}

	/**
	 * Writes at the wtf level through Log.wtf.
	 */
	static public void a(String text) {
		if (wtfEnabled && debug) {
			Log.wtf(TAG, text);
		}
	}

}
