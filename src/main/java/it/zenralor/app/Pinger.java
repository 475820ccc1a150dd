/*
 * Sends one delayed ping carrying the tag to a callback through a Handler. Each schedulePing call
 * removes any pending ping before posting a new one, so repeated calls push the ping later instead
 * of queueing several. The handler holds the callback weakly, while the Pinger keeps a strong
 * reference to it.
 */
package it.zenralor.app;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 
 * This class schedules a delayed ping callback. Since it must be done after
 * some time, it chooses the simple Handler approach.
 */
public class Pinger {

	public interface PingerCallback {
		public void onPing(String tag);
	}

	private static class PingHandler extends Handler {
		private WeakReference<PingerCallback> mListener;

		public PingHandler(PingerCallback listener) {
			mListener = new WeakReference<PingerCallback>(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mListener.get() != null) {
				mListener.get().onPing((String) msg.obj);
			}
			super.handleMessage(msg);
		}
	}

	private static final int PING_WHAT = 1;

	private PingerCallback mListener;
	private PingHandler mHandler;
	private long delay;
	private String tag;

	/**
	 * Throws IllegalArgumentException for a null callback or tag. The delay is passed unchanged to
	 * sendMessageDelayed, so it is in milliseconds.
	 */
	public Pinger(PingerCallback callback, String tag, long delay) {
		if (callback == null || tag == null) {
			throw new IllegalArgumentException();
		}
		this.mListener = callback;
		this.delay = delay;
		mHandler = new PingHandler(mListener);
		this.tag = tag;
	}

	public void schedulePing() {
		mHandler.removeMessages(PING_WHAT);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(PING_WHAT, tag),
				delay);
	}

}
