/*
 * Blocking screen shown while the connection is re-established, driven by status broadcasts
 * received through MyBluetoothBroadcasts. Connecting and connected states update the label, and
 * reaching STATE_AUTH closes the screen. Errors and failures lead to restart. restart is also
 * reached by confirming the quit prompt, which both back and cancel open. It stops the receiver,
 * disconnects and relaunches MainActivity with flags that clear the existing back stack.
 */
package it.zenralor.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.fragments.PromptFragment;

public class ReconnectActivity extends FragmentActivity implements PromptFragment.DialogCallback {
	
	TextView tv;
	MyBluetoothBroadcasts bbr;
	Button cancel;
	
	@SuppressLint("InlinedApi")
	private void restart() {
		// The receiver is stopped first so no further status callback reaches an activity that is
		// finishing.
		bbr.unregister();
		BluetoothApplication.getInstance().disconnect();
		finish();
    	
        Intent i = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, which is why InlinedApi is
        // suppressed. Older versions get only NEW_TASK and CLEAR_TOP.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        BluetoothApplication.getInstance().disconnect();
        startActivity(i);
        
	}
	
	
	@Override
	public void onBackPressed() {
		// Back never leaves directly; it shows the same quit prompt as the cancel button.
		askQuit();
	}
	
	@Override
	protected void onDestroy() {
		bbr.unregister();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reconnect);
		
		tv = (TextView) findViewById(R.id.connectLabel);
		cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askQuit();
			}
		});
		// Created after tv is assigned, since status callbacks write to tv.
		bbr = new MyBluetoothBroadcasts();
	}
	
	private void askQuit() {
		PromptFragment pf = PromptFragment.newInstance(getString(R.string.title_quit_reconnecting),
				getString(R.string.text_quit_reconnecting));
		pf.show(getSupportFragmentManager(), "quit");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	public class MyBluetoothBroadcasts extends BluetoothBroadcasts {

		@SuppressLint("InlinedApi")
		@Override
		protected void statusChanged(int status) {
			// An error or a failure shows a connection error and restarts. STATE_AUTH closes this
			// screen, and other values are ignored.
			switch (status) {
			case BluetoothApplication.STATE_ERROR:
			case BluetoothApplication.STATE_FAILED:
				Toast.makeText(ReconnectActivity.this, R.string.text_error_connection, Toast.LENGTH_SHORT).show();
				restart();
				break;
			case BluetoothApplication.STATE_CONNECTING:
				tv.setText(R.string.text_reconnecting);
				break;
			case BluetoothApplication.STATE_AUTH:
				finish();
				break;
			// The link is up but authentication is not yet done, so the label shows authenticating
			// until STATE_AUTH arrives.
			case BluetoothApplication.STATE_CONNECTED:
				tv.setText(R.string.status_authenticating);
				break;
			}

		}

		@Override
		protected void dataReceived(Packet data) {
		}
	}

	@Override
	public void buttonClicked(String tag, int which, String value) {
		// Any dialog confirmed with BUTTON_OK restarts; the only one shown here is "quit".
		if (which == PromptFragment.BUTTON_OK) {
			restart();
		}
	}
}
