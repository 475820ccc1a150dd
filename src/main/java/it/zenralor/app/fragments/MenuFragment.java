/*
 * Headless, retained fragment that polls the remote's state while resumed: one request when it
 * resumes and one on each tick. When a GET_STATE_ACK has its top bit set, it stops polling and
 * opens LearnActivity. An error packet whose first byte is 0x04 shows a toast saying learning
 * failed. The ticker and receiver are created on the first onResume and reused after that.
 */
package it.zenralor.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.Logger;
import it.zenralor.app.R;
import it.zenralor.app.TimeTicker;
import it.zenralor.app.activities.LearnActivity;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;

import java.util.Arrays;

public class MenuFragment extends Fragment implements TimeTicker.TickerCallback {
	private BluetoothApplication mBtApp;
	private TimeTicker statusTicker;
	private MyBluetoothBroadcasts mbb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		return null;
	}

	@Override
	public void onResume() {
		// Lazy creation, so a retained instance keeps the same ticker and receiver across resumes.
		if (mBtApp == null)
			mBtApp = BluetoothApplication.getInstance();
		if (statusTicker == null)
			statusTicker = new TimeTicker(this, 1000);
		if (mbb == null)
			mbb = new MyBluetoothBroadcasts();
		mbb.register();
		statusTicker.start();
		// Asks at once, so the first answer does not have to wait for a tick.
		getState();
		super.onResume();
	}

	private void getState() {
		mBtApp.write(new Packet(Packet.GET_STATE, null));
	}

	@Override
	public void onStop() {
		stop();
		super.onStop();
	}

	@Override
	public void onTick() {
		getState();
	}

	private class MyBluetoothBroadcasts extends BluetoothBroadcasts {

		@Override
		public void unregister() {
			Logger.w("unregistered");
			super.unregister();
		}

		@Override
		public void register() {
			Logger.w("registered");
			super.register();
		}

		@Override
		protected void statusChanged(int status) {
		}

		@Override
		protected void dataReceived(Packet data) {
			if (Arrays.equals(Packet.GET_STATE_ACK,
					data.getCommand())) {
				// The top bit marks learning; for example, 0x83 & 0x80 is 128, but 0x03 & 0x80 is
				// 0. The activity check keeps a detached fragment from starting the activity.
				if ((data.getData()[0] & 0x80) == 128
						&& MenuFragment.this.getActivity()!=null) {
					Logger.e("STARTED LEARNING ACTIVITY");
					// Unregistering first means later acks are not handled here while
					// LearnActivity runs.
					MenuFragment.this.stop();
					Intent i = new Intent(MenuFragment.this.getActivity(),
							LearnActivity.class);
					MenuFragment.this.startActivity(i);
				}
			}
			// Checked for every packet, separately from the state ack above.
			if (data.isError() && data.getData()[0] == 0x04) {
				Toast.makeText(MenuFragment.this.getActivity(),
						R.string.text_lrn_fail, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Public, so the host can stop polling; the next onResume registers the receiver and starts
	 * the ticker again.
	 */
	public void stop() {
		mbb.unregister();
		statusTicker.stop();
	}
}
