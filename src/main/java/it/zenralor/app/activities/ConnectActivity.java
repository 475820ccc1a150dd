/*
 * Drives the connection sequence. It starts the Bluetooth connection on create, follows status
 * broadcasts to update a label, and sends a PING once authenticated. The payload of the first
 * PING_ACK goes to a ControlUnitLoader; when the control unit loads, it is stored in the
 * application and settings are downloaded, after which the menu screen opens. Loader or download
 * errors, connection errors and a declined retry all close the activity, and back disconnects.
 */
package it.zenralor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.Logger;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.bluetooth.PacketWrapper;
import it.zenralor.app.bluetooth.SettingsDownloader;
import it.zenralor.app.files.ControlUnitLoader;
import it.zenralor.app.fragments.PromptFragment;

import java.util.Arrays;

public class ConnectActivity extends ActionBarActivity implements
		PromptFragment.DialogCallback {

	TextView stateLabel;
	BluetoothApplication mBtApp;
	MyBroadcastReceiver br;
	
	/**
	 * Set on the first PING_ACK, so any later acknowledgement does not start a second load.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		
		stateLabel = (TextView) findViewById(R.id.textLoading);
		br = new MyBroadcastReceiver();
		
		mBtApp = BluetoothApplication.getInstance();
		mBtApp.connect();
	}

	@Override
	public void onBackPressed() {
		// Back closes the Bluetooth connection before the screen goes away.
		mBtApp.disconnect();
		super.onBackPressed();
	}

	public class MyBroadcastReceiver extends BluetoothBroadcasts {

		/**
		 * Highest status value received so far, starting at 0, and compared numerically with
		 * STATE_CONNECTED.
		 */
		private int maxState;

		protected void dataReceived(Packet data) {

			if (data != null
					&& Arrays.equals(data.getCommand(), Packet.PING_ACK)) {
				
				if(!loading){
					loading = true;
					stateLabel.setText(R.string.status_loading);
					ControlUnitLoader loader = new ControlUnitLoader(
							data.getData(), BluetoothApplication.getInstance());
					loader.setListener(new ControlUnitLoader.LoaderCallbacks() {

						@Override
						public void onError(ControlUnitLoader.LoaderError error) {
							if(error == ControlUnitLoader.LoaderError.STORAGE_NOT_AVAILABLE){
								Toast.makeText(getApplicationContext(), R.string.error_no_storage, Toast.LENGTH_LONG).show();;
							}else{
								Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();								
							}
							// On a load error the unit is first sent DISCONNECT, and only then is
							// the local link closed and the screen finished.
							mBtApp.write(new PacketWrapper(new Packet(Packet.DISCONNECT, null), false));
							mBtApp.disconnect();
							finish();
						}

						@Override
						public void onLoadComplete(ControlUnit controlUnit) {
							// The loaded unit must be stored before downloadSettings runs, since
							// the download follows from it.
							mBtApp.setControlUnit(controlUnit);
							stateLabel.setText(R.string.status_load_settings);
							downloadSettings();
						}
					});
					loader.startLoading();
				}

			}
		}

		protected void statusChanged(int status) {
			switch (status) {
			case BluetoothApplication.STATE_ERROR:
				Toast.makeText(mBtApp, R.string.text_error_connection,
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case BluetoothApplication.STATE_CONNECTING:
				stateLabel.setText(R.string.status_connecting);
				break;
			case BluetoothApplication.STATE_FAILED:
				// A failure after STATE_CONNECTED or higher has been seen raises no prompt.
				if (maxState < BluetoothApplication.STATE_CONNECTED) {
					PromptFragment pf = PromptFragment.newInstance(
							getString(R.string.title_conn_failed),
							getString(R.string.text_conn_failed));
					pf.show(getSupportFragmentManager(), "retry");
				}
				break;
			case BluetoothApplication.STATE_CONNECTED:
				stateLabel.setText(R.string.status_authenticating);
				break;
			case BluetoothApplication.STATE_AUTH:
				// This PING is what the unit answers with the PING_ACK that starts loading in
				// dataReceived.
				mBtApp.write(new Packet(Packet.PING, null));
				stateLabel.setText(R.string.status_authenticated);
				break;
			default:
				break;
			}
			// Updated after the switch, so STATE_FAILED compares only against earlier statuses.
			if (status > maxState) {
				maxState = status;
			}
		}

	}

	protected void onDestroy() {
		br.unregister();
		super.onDestroy();
	}

	/**
	 * Returning false shows no options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void buttonClicked(String tag, int which, String value) {
		// For the "retry" prompt, OK reconnects and cancel gives up. Other values are ignored.
		if (tag.equals("retry") && which == PromptFragment.BUTTON_OK) {
			mBtApp.connect();
		} else if (tag.equals("retry")
				&& which == PromptFragment.BUTTON_CANCEL) {
			mBtApp.disconnect();
			finish();

		}
	}
	
	private void downloadSettings(){
		SettingsDownloader sd = new SettingsDownloader(new SettingsDownloader.Callbacks() {
			
			@Override
			public void onProgress(int done, int total) {
				//TODO: add progress indicator
			}
			
			@Override
			public void onFinish() {
				Logger.w("LAUNCHED MENU ACTIVITY");
				// Finishing here keeps this screen off the back stack, so back from the menu does
				// not return to it.
				finish();
				Intent i = new Intent(ConnectActivity.this, MenuActivity.class);
        		startActivity(i);
			}
			
			@Override
			public void onError() {
				Toast.makeText(getApplicationContext(), R.string.text_invalid_params, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		sd.download();
	}
}
