/*
 * Asks the user to confirm a disconnect. Cancel only closes the screen. OK sends a DISCONNECT
 * packet and then waits. When a DISCONNECT_ACK broadcast arrives, the local link is closed and the
 * app restarts at MainActivity with CLEAR_TOP and NEW_TASK.
 */
package it.zenralor.app.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.BluetoothBroadcasts;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.fragments.PromptFragment;

import java.util.Arrays;

public class DisconnectActivity extends ActionBarActivity implements PromptFragment.DialogCallback {
	
	MyBluetoothBroadcasts mbb;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disconnect);

		PromptFragment pf = PromptFragment.newInstance(getString(R.string.title_disconnect), getString(R.string.text_disconnect));
		// Shown on open; the answer comes back through buttonClicked. A recreated activity gets
		// its prompt back from the fragment manager.
		if (savedInstanceState == null) pf.show(getSupportFragmentManager(), "pf");
		mbb = new MyBluetoothBroadcasts();
	}
	@Override
	protected void onDestroy() {
		mbb.unregister();
		super.onDestroy();
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	private void restart(){
		Intent i = new Intent(this, MainActivity.class);
		if (Build.VERSION.SDK_INT < 11) {
			
		}
		// CLEAR_TOP with NEW_TASK finishes the activities above an existing MainActivity, so back
		// does not lead to the screens of the closed connection.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	public void buttonClicked(String tag, int which, String value) {
		switch(which){
		case PromptFragment.BUTTON_CANCEL:
			finish();
			break;
		case PromptFragment.BUTTON_OK:
			BluetoothApplication mBt = BluetoothApplication.getInstance();
			// Nothing is closed here. The disconnect completes only when the unit's DISCONNECT_ACK
			// reaches dataReceived.
			mBt.write(new Packet(Packet.DISCONNECT, null));
			break;
		}
	}

	private class MyBluetoothBroadcasts extends BluetoothBroadcasts{

		@Override
		protected void dataReceived(Packet data) {
			// Packets other than DISCONNECT_ACK are ignored, so the screen stays open until the
			// acknowledgement comes.
			if(Arrays.equals(data.getCommand(),Packet.DISCONNECT_ACK)){
				BluetoothApplication mBt = BluetoothApplication.getInstance();
				mBt.disconnect();
				restart();
			}
		}

		@Override
		protected void statusChanged(int status) {
			// status changes are not relevant here
		}
	}
}
