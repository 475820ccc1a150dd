package it.zenralor.app;

import android.os.Handler;
import android.os.Message;

/**
 * This class allows to set a callback to be executed after a set delay, using
 * the Handler system. The callback is executed on the thread the shared
 * Handler was created on.
 * 
 * This does not need to create a new thread. It's a simplified approach of
 * using a Handler to implement timers (perfect when using GUI elements, where
 * you can simply use the UI thread instead of a real one) Another difference is
 * that it allows multiple timers to be used simultaneously, one per id
 */
public class OnDemandTimer {

	public interface TimerCallback {
		public void timerFinished();
	}

	private static class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			((TimerCallback) msg.obj).timerFinished();
			super.handleMessage(msg);
		}

	}

	/**
	 * One handler is shared by all timers. It binds to the looper of the thread that loads this
	 * class, so every callback runs on that thread.
	 */
	private static TimerHandler th = new TimerHandler();

	public static void addTimer(TimerCallback tc, long delay, int id) {
		if (tc == null) {
			throw new IllegalArgumentException();
		}
		// Adding an id that is already pending replaces that timer, so it never fires twice.
		if (th.hasMessages(id)) {
			th.removeMessages(id);
		}
		// The id doubles as the message what, and the callback travels in obj to be cast back in
		// handleMessage.
		th.sendMessageDelayed(th.obtainMessage(id, tc), delay);
	}

	public static void removeTimer(int id) {
		th.removeMessages(id);
	}
}
