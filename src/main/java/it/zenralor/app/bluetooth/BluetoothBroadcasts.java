/*
 * Base class for listeners of two local broadcasts. "NEW DATA" intents deliver a Packet parcelable
 * through dataReceived, and "STATUS CHANGED" intents deliver an int through statusChanged. The
 * constructor registers with the application's LocalBroadcastManager, so callbacks start at once
 * and run until unregister() is called. The registred flag makes repeated register or unregister
 * calls do nothing.
 */
package it.zenralor.app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.zenralor.app.BluetoothApplication;

public abstract class BluetoothBroadcasts {

	IntentFilter infi = new IntentFilter();
	LocalBroadcastManager lbm = LocalBroadcastManager
			.getInstance(BluetoothApplication.getInstance());
	boolean registred;
	BtBroadcastReceiver mReceiver;

	protected abstract void dataReceived(Packet data);

	protected abstract void statusChanged(int status);

	/**
	 * The filter's actions are added before register() runs, so the receiver is registered with
	 * both actions.
	 */
	public BluetoothBroadcasts() {
		infi.addAction("NEW DATA");
		infi.addAction("STATUS CHANGED");
		mReceiver = new BtBroadcastReceiver();
		register();
	}

	public void unregister() {
		if (registred) {
			lbm.unregisterReceiver(mReceiver);
			registred = false;
		}
	}

	public void register() {
		if (!registred) {
			lbm.registerReceiver(mReceiver, infi);
			registred = true;
		}
	}

	private class BtBroadcastReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("NEW DATA")) {
				// The packet is read from the "data" extra.
				dataReceived((Packet) intent
						.getParcelableExtra("data"));
				return;
			} else if (action.equals("STATUS CHANGED")) {

				// A missing "state" extra is reported as 0.
				statusChanged(intent
						.getIntExtra("state", 0));
				return;
			}
		}
	}

}
