/*
 * Runs a callback once, after a delay of 0 to 10000 ms, by posting a Handler message; cancel
 * removes the pending message so onFire is never called.
 */
package it.zenralor.app;

import android.os.Handler;
import android.os.Message;

public class Delay {

	public Delay(DelayCallback delayCallback, long delay) {
		mCallback = delayCallback;
		if (delay < 0 || delay > 10000)
			throw new IllegalArgumentException();

		// The Handler binds to the calling thread's Looper, so construct this on a thread that has
		// one; onFire runs there.
		delayHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				delayHandler = null;

				mCallback.onFire();

				mCallback = null;

				return false;
			}
		});

		delayHandler.sendEmptyMessageDelayed(0, delay);
	}

	public void cancel() {
		// the handler is dropped once the delay has fired
		if (delayHandler != null) delayHandler.removeMessages(0);
		mCallback = null;
	}

	DelayCallback mCallback;

	Handler delayHandler;

	public interface DelayCallback {
		public void onFire();
	}
}
