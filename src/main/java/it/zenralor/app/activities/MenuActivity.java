/*
 * Menu shown while a control unit is connected. Its buttons open settings, state, error and help
 * screens, ask whether to enter the learning state, or act as back. Back asks for a confirm when
 * the status is connected or beyond. Confirming sends a DISCONNECT packet, disconnects and closes
 * the screen. Dialog answers return through buttonClicked and are told apart by prompt tag,
 * "DISCONNECT" or "learning". A MenuFragment is added under the tag "learn" only when none is
 * found.
 */
package it.zenralor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.bluetooth.PacketWrapper;
import it.zenralor.app.fragments.MenuFragment;
import it.zenralor.app.fragments.PromptFragment;

public class MenuActivity extends ActionBarActivity implements View.OnClickListener,
PromptFragment.DialogCallback {

	private Button conf;
	private Button diag;
	private Button errors;
	private Button delete;
	private Button state;
	private Button help;
	private MenuFragment mf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);


		conf = (Button) findViewById(R.id.buttonConf);
		conf.setOnClickListener(this);

		diag = (Button) findViewById(R.id.buttonRemote);
		diag.setOnClickListener(this);

		state = (Button) findViewById(R.id.buttonState);
		state.setOnClickListener(this);

		delete = (Button) findViewById(R.id.buttonCancel);
		delete.setOnClickListener(this);

		errors = (Button) findViewById(R.id.buttonErrors);
		errors.setOnClickListener(this);

		help = (Button) findViewById(R.id.buttonHelp2);
		help.setOnClickListener(this);

		// The status values are compared as an ordered scale: anything up to STATE_CONNECTING
		// means no usable link. finish does not return, so the rest of onCreate still runs.
		if (BluetoothApplication.getInstance().getStatus() <= BluetoothApplication.STATE_CONNECTING) {
			finish();
		}

		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		// With no control unit set, the title is left unchanged.
		if (cu != null) setTitle(cu.getName());

		FragmentManager fm = getSupportFragmentManager();
		// Looking the fragment up first stops recreation from adding a second one. A freshly added
		// fragment is not stored in mf.
		mf = (MenuFragment) fm.findFragmentByTag("learn");
		if (mf == null) {
			fm.beginTransaction().add(new MenuFragment(), "learn").commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onClick(View v) {
		// i stays null for the learning and cancel buttons, which open a dialog or go back instead
		// of starting an activity.
		Intent i = null;
		switch (v.getId()) {
		case R.id.buttonHelp2:
			i = new Intent(this, HelpActivity.class);
			break;
		case R.id.buttonConf:
			i = new Intent(this, SettingsActivity.class);
			break;
		case R.id.buttonState:
			i = new Intent(this, StateActivity.class);
			break;
		case R.id.buttonRemote:
			askLearn();
			break;
		case R.id.buttonErrors:
			i = new Intent(this, ErrorsActivity.class);
			break;
		case R.id.buttonCancel:
			// Cancel goes through onBackPressed, so it gets the same disconnect confirm as the
			// back key.
			onBackPressed();
			break;
		}

		if (i != null) startActivity(i);
	}

	private void askLearn() {
		PromptFragment pf = PromptFragment.newInstance(
				getString(R.string.title_learning), getString(R.string.text_learning));
		pf.show(getSupportFragmentManager(), "learning");
	}

	@Override
	public void onBackPressed() {
		// Connected or later states need a confirm before leaving; lower states just finish.
		if (BluetoothApplication.getInstance().getStatus() >= BluetoothApplication.STATE_CONNECTED) {
			PromptFragment pf = PromptFragment.newInstance(
					getString(R.string.title_disconnect), getString(R.string.text_disconnect));
			pf.show(getSupportFragmentManager(), "DISCONNECT");
		} else {
			finish();
		}
	}

	@Override
	public void buttonClicked(String tag, int which, String value) {
		if (tag.equals("DISCONNECT")) {
			if (which == PromptFragment.BUTTON_OK) {
				// The DISCONNECT packet is written before disconnect is called. Unlike the
				// learning packet, which is written bare, it is sent through a PacketWrapper with
				// false.
				BluetoothApplication.getInstance().write(new PacketWrapper(new Packet(Packet.DISCONNECT, null), false));
				BluetoothApplication.getInstance().disconnect();
				finish();
			}
		} else if (tag.equals("learning")) {
			if (which == PromptFragment.BUTTON_OK) {
				// This only sends the request to enter the learning state; no screen is opened
				// here.
				BluetoothApplication.getInstance().write(new Packet(Packet.ENTER_LEARNING_STATE, null));
			}
		}
	}
}
