/*
 * Runs the learning procedure for the connected control unit. A headless LearnHeadlessFragment,
 * kept under the tag "learn", sends command packets and reports progress back through the
 * LearningListener callbacks. Three buttons send SET_COMMANDS packets with a one-byte command and
 * are disabled briefly after each press. State bytes are passed to the GateView that
 * GateViewChooser inflates from the view stub, when it returns one. Errors and completion close
 * the screen, and back is ignored.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.Delay;
import it.zenralor.app.Logger;
import it.zenralor.app.R;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.fragments.LearnHeadlessFragment;
import it.zenralor.app.views.GateView;
import it.zenralor.app.views.GateViewChooser;

public class LearnActivity extends ActionBarActivity implements
		View.OnClickListener, LearnHeadlessFragment.LearningListener {

	/**
	 * The wait passed to Delay before the command buttons are enabled again.
	 */
	private static final int REENABLE_TIME = 200;

	private Button buttonSTOP2, buttonInvert, buttonSS2;

	private ViewStub vs;
	private GateView vsw;

	private FragmentManager fm;
	private LearnHeadlessFragment lhf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn);

		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		if (cu != null) {
			setTitle(cu.getName());
		}

		buttonInvert = (Button) findViewById(R.id.buttonInvert);
		buttonSS2 = (Button) findViewById(R.id.buttonSS2);
		buttonSTOP2 = (Button) findViewById(R.id.buttonSTOP2);

		buttonInvert.setOnClickListener(this);
		buttonSTOP2.setOnClickListener(this);
		buttonSS2.setOnClickListener(this);

		fm = getSupportFragmentManager();
		lhf = (LearnHeadlessFragment) fm.findFragmentByTag("learn");

		if (lhf == null) {
			lhf = new LearnHeadlessFragment();
			// Added without a view, the fragment has no UI. The tag lets a recreated activity find
			// the same instance instead of starting a second one.
			fm.beginTransaction().add(lhf, "learn").commit();
			Logger.e("FRAGMENT CREATED");
		}

		vs = (ViewStub) findViewById(R.id.viewStub1);
		vsw = GateViewChooser.chooseView(this, vs);
		if (vsw == null) {
			Logger.d("GateView is null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onClick(View v) {
		Packet toSend = null;
		switch (v.getId()) {
		case R.id.buttonSS2:
			toSend = new Packet(Packet.SET_COMMANDS, new byte[] { 0x01 });
			break;
		case R.id.buttonInvert:
			toSend = new Packet(Packet.SET_COMMANDS, new byte[] { 32 });
			break;
		case R.id.buttonSTOP2:
			toSend = new Packet(Packet.SET_COMMANDS, new byte[] { 16 });
			break;
		}

		// Disabling all three buttons until the Delay fires keeps a quick second tap from sending
		// another command in that window.
		enableButtons(false);
		new Delay(new Delay.DelayCallback() {

			@Override
			public void onFire() {
				enableButtons(true);
			}
		}, REENABLE_TIME);
		if (lhf != null) {
			lhf.send(toSend);
		}
	}

	private void enableButtons(boolean enable) {
		buttonInvert.setEnabled(enable);
		buttonSTOP2.setEnabled(enable);
		buttonSS2.setEnabled(enable);
	}

	/**
	 * Super is not called, so back does not close the screen. It closes when a learning callback
	 * finishes it.
	 */
	public void onBackPressed() {
		Logger.d("back pressed");
	}

	@Override
	public void onErrorEntering() {
		finish();
	}

	@Override
	public void onErrorCompleting() {
		Toast.makeText(this, R.string.text_lrn_fail, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onEnteringLearning() {
		Toast.makeText(this, R.string.text_lrn_ok, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCompleteLearning() {
		Toast.makeText(this, R.string.text_lrn_complete, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	@Override
	public void onStateReceived(byte state) {
		// vsw is null when no GateView was returned, and then state bytes are dropped.
		if (vsw != null) {
			vsw.changeState(state);
		}
	}

	@Override
	public void onRestartLearning() {
	}
}
