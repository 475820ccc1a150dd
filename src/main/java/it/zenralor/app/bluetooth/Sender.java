package it.zenralor.app.bluetooth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.Logger;
import it.zenralor.app.settings.Setting;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sends each modified setting in turn and waits for SET_PARAM_ACK before sending the next. When
 * the queue is empty it sends COMMIT_PARAMS, and COMMIT_PARAMS_ACK ends the run.
 */
@SuppressLint("HandlerLeak")
public class Sender {

	private Callbacks mCallbacks;
	ArrayList<Setting> toSend;

	BluetoothApplication mBtApp = BluetoothApplication.getInstance();

	private int count;
	private boolean sending;

	TimeoutHandler mTimeout = new TimeoutHandler();
	int counter = 0;

	public interface Callbacks {

		public void onError();
		public void onProgress(int progress, int total);
		public void finished();
	}

	public Sender(Callbacks listener) {
		// Takes a snapshot of the modified settings. count must be set after this and stays fixed.
		getItems();
		count = toSend.size();
		if (listener == null)
			throw new IllegalArgumentException("Callbacks are needed");
		mCallbacks = listener;
		// The receiver registers here and is unregistered only by finished() or error().
		sbb = new SendBluetoothBroadcasts();
	}

	private void getItems() {
		toSend = new ArrayList<Setting>();
		for (Setting s : mBtApp.getControlUnit().getSettingList()) {
			if (s.isModified()) {
				toSend.add(s);
			}
		}
	}

	public void startSending() {
		// With nothing to send the run finishes at once.
		if (count == 0) {
			finished();
			return;
		}
		if (!sending) {
			sending = true;
			send();
		}
	}

	private void send() {
		// STATE_AUTH: connected to the control unit
		if (mBtApp.getStatus() == BluetoothApplication.STATE_AUTH) {
			// Reports completed versus total: with count 5 and 2 left, this is onProgress(3, 5).
			mCallbacks.onProgress(count - toSend.size(), count);
			if (toSend.size() > 0) {
				if (mBtApp.getStatus() == BluetoothApplication.STATE_AUTH)
					mBtApp.write(toSend.get(0).getPacket());

				// Each write arms a 1500 ms timeout as message 1, and an ACK cancels it. While the
				// unit is not connected (status other than STATE_AUTH), the same timeout is used
				// for polling.
				mTimeout.sendEmptyMessageDelayed(1, 1500);
			} else {
				sendFinish();
			}
		} else {
			mTimeout.sendEmptyMessageDelayed(1, 1500);
		}
	}

	private void sendNext() {
		if (toSend.size() > 0) {
			// A setting becomes the default only after its ACK arrives, before it leaves the
			// queue.
			toSend.get(0).setCurrentValueAsDefault();
			toSend.remove(0);
		}
		send();
	}

	private void sendFinish() {
		mBtApp.write(new Packet(Packet.COMMIT_PARAMS, null));
		// the commit waits for its ACK under the same timeout as each setting
		mTimeout.sendEmptyMessageDelayed(1, 1500);
	}

	/**
	 * Enviados todos los parametros llamar a esta función para indicar que todo
	 * ha terminado
	 */
	@SuppressLint("HandlerLeak")
	private void finished() {
		// Marks every setting still modified as default, not only the ones in the snapshot.
		if (count != 0) {
			for (Setting s : mBtApp.getControlUnit().getSettingList()) {
				if (s.isModified()) {
					s.setCurrentValueAsDefault();
				}
			}
		}
		mCallbacks.finished();
		mTimeout.removeMessages(1);
		sending = false;

		sbb.unregister();
	}

	private void error() {
		mTimeout.removeMessages(1);
		sending = false;

		sbb.unregister();
	}

	SendBluetoothBroadcasts sbb;

	private class SendBluetoothBroadcasts extends BluetoothBroadcasts {

		@Override
		protected void dataReceived(Packet data) {
			byte[] command = data.getCommand();
			if (Arrays.equals(command, Packet.SET_PARAM_ACK)) {
				mTimeout.removeMessages(1);
				counter = 0;
				sendNext();
			} else if (Arrays.equals(command, Packet.COMMIT_PARAMS_ACK)) {
				finished();
			} else if (Arrays.equals(command, Packet.ERROR)) { // error
				// Only error code 0x02 aborts the run. Any other ERROR payload is ignored and the
				// timeout keeps running.
				if (data.getData() != null && data.getData()[0] == 0x02) {
					Logger.e("Error " + (data.getData()[0] & 0xFF));
					mCallbacks.onError();
					error();
				}
			}
		}

		@Override
		protected void statusChanged(int status) {

		}
	}

	private class TimeoutHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// counter counts consecutive timeouts and is reset on each SET_PARAM_ACK. Timeouts 1
			// to 3 retry send(); the fourth reports an error.
			counter++;
			if (counter <= 3) {
				send();
			} else {
				mCallbacks.onError();
				error();
			}
		}
	}

}
