/*
 * Calls a callback again and again at a fixed interval, using a Handler that reposts message 0
 * after each tick. start posts the first message only if none is pending, and stop removes it. The
 * handler holds the ticker weakly and the ticker holds the callback weakly, so once the callback
 * is gone, tick stops reposting and the ticking ends.
 */
package it.zenralor.app;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class TimeTicker {

	public interface TickerCallback {
		public void onTick();
	}

	private WeakReference<TickerCallback> mListener;
	private long time;
	TickerHandler th;

	private static class TickerHandler extends Handler {

		WeakReference<TimeTicker> timeticker;

		public TickerHandler(TimeTicker tt) {
			timeticker = new WeakReference<TimeTicker>(tt);
		}

		@Override
		public void handleMessage(Message msg) {
			TimeTicker local = timeticker.get();
			if (local != null) {
				local.tick();
			}
		}
	}

	public TimeTicker(TickerCallback tc, long time) {
		if (tc == null) {
			throw new IllegalArgumentException();
		}
		this.mListener = new WeakReference<TickerCallback>(tc);
		this.time = time;
		th = new TickerHandler(this);
	}

	public void start() {
		if (!th.hasMessages(0)) {
			th.sendEmptyMessageDelayed(0, time);
		}
	}

	public void stop() {
		th.removeMessages(0);
	}

	private void tick() {
		TickerCallback tc = mListener.get();
		if (tc != null) {
			// Reposting before onTick means a stop called from inside onTick removes the new
			// message and really stops the ticker.
			th.sendEmptyMessageDelayed(0, time);
			tc.onTick();
		}
	}
}
