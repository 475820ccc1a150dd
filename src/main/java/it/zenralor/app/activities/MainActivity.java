/*
 * Start screen that routes the user to help, info, the offline list or a Bluetooth scan, and
 * switches Bluetooth on first when needed. With the adapter off, connect opens a prompt.
 * Confirming it enables the adapter, registers a receiver for state changes and posts a delayed
 * TIMEOUT message. Whichever comes first restores the connect button: STATE_ON, handled through
 * bluetoothEnabled, or the timeout. bluetoothEnabled also cancels the timeout, drops the receiver
 * and opens the scan screen. isRegistered tells bluetoothEnabled and onDestroy whether there is a
 * receiver to unregister.
 */
package it.zenralor.app.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import it.zenralor.app.R;
import it.zenralor.app.fragments.PromptFragment;

public class MainActivity extends ActionBarActivity implements PromptFragment.DialogCallback {

	/**
	 * Message code for the Handler, not a duration. The delay is ACTIVATION_TIMEOUT in
	 * milliseconds: 15000 ms, that is 15 seconds.
	 */
	private static final int TIMEOUT = 3;
	private static final int ACTIVATION_TIMEOUT = 15000;
	/**
	 * Only the presence of this key is tested; the boolean stored under it is never read.
	 */
	private static final String FIRST_TIME = "firsttime";

	private BluetoothAdapter btAdapter;
	private BtBroadcastReceiver bbr;
	private boolean isRegistered;
	private Handler timeout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A launcher start into a task that already holds other activities finishes this new
		// instance at once. The existing stack is left in place instead of showing a second start
		// screen.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		// getPreferences(0) is this activity's private preference file, so help opens
		// automatically only until the key has been written once.
		if(!getPreferences(0).contains(FIRST_TIME)){
			Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
			getPreferences(0).edit().putBoolean(FIRST_TIME, true).commit();
		}

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter the connect button is disabled, so connect cannot run with a null
		// btAdapter.
		if (btAdapter == null) {
			findViewById(R.id.connect).setEnabled(false);
			Toast.makeText(this, R.string.text_no_bluetooth, Toast.LENGTH_LONG).show();
		}

		timeout = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// This runs when STATE_ON has not arrived within ACTIVATION_TIMEOUT. The
				// unregister is wrapped because the receiver may already be gone.
				if(msg.what == TIMEOUT){
					try {
						MainActivity.this.unregisterReceiver(bbr);
					} catch (Exception e) { }
					Toast.makeText(MainActivity.this, R.string.text_bluetooth_timeout, Toast.LENGTH_SHORT).show();
					findViewById(R.id.connect).setEnabled(true);
					((Button)findViewById(R.id.connect)).setText(R.string.button_connect);
				}
				// Returning false lets the Handler go on to its own handleMessage, which does
				// nothing here.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The receiver and the timeout belong to this instance.
		if (isRegistered) {
			try {
				unregisterReceiver(bbr);
			} catch (IllegalArgumentException e) { }
		}
		// Dropping a pending timeout keeps its callback from touching the views of a destroyed
		// activity.
		timeout.removeMessages(TIMEOUT);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/* click on connect */
	public void connect(View v) {
		// An adapter that is already enabled skips the prompt and goes straight to scanning.
		if (!btAdapter.isEnabled()) {
			FragmentManager fm = getSupportFragmentManager();
			PromptFragment.newInstance(getString(R.string.title_bluetooth),
					getString(R.string.text_bluetooth)).show(fm, "Bluetooth");

		} else {
			bluetoothEnabled();
		}
	}

	/* click on offline mode */
	public void offline(View v) {
		Intent i = new Intent(this, ListCUActivity.class);
		startActivity(i);
	}

	/* click on info */
	public void info(View v) {
		Intent i = new Intent(this, InfoActivity.class);
		startActivity(i);
	}

	/* click on help */
	public void help(View v) {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	@Override
	public void buttonClicked(String tag, int which, String value) {
		// Any dialog confirmed with BUTTON_OK lands here. The receiver waits for STATE_ON, and
		// connect stays disabled until then or the timeout.
		if (which == PromptFragment.BUTTON_OK) {
			btAdapter.enable();
			IntentFilter infi = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			bbr = new BtBroadcastReceiver();
			registerReceiver(bbr, infi);
			isRegistered = true;
			// After 15000 ms the TIMEOUT message restores the button if STATE_ON never came.
			timeout.sendEmptyMessageDelayed(TIMEOUT, ACTIVATION_TIMEOUT);
			
			findViewById(R.id.connect).setEnabled(false);
			((Button)findViewById(R.id.connect)).setText(R.string.bluetooth_activation);
		}
	}

	public void bluetoothEnabled(){
		// The guard lets this run both from the receiver and from a direct connect click, when
		// nothing was registered.
		if(isRegistered){
			try {
				unregisterReceiver(bbr);
			} catch (IllegalArgumentException e){ }
			isRegistered = false;
		}
		// Cancelling the timeout stops a later timeout toast from following a successful start.
		timeout.removeMessages(TIMEOUT);
		findViewById(R.id.connect).setEnabled(true);
		((Button)findViewById(R.id.connect)).setText(R.string.button_connect);
		
		Intent i = new Intent(this, ScanActivity.class);
		startActivity(i);
	}

	private class BtBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			// A missing extra yields 0, which is not STATE_ON, so that broadcast is ignored.
			int state = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			if (state == BluetoothAdapter.STATE_ON) {
				bluetoothEnabled();
			}
		}
	}
}
