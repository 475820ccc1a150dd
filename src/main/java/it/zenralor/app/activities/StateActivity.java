/*
 * Sets the title to the control unit's name and hosts a StateFragment in statusContainer under the
 * tag "state". After the activity is recreated, the fragment already registered under that tag is
 * reused, so replace() does not create a second instance. Returning false from onCreateOptionsMenu
 * leaves the screen without an options menu.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.fragments.StateFragment;

public class StateActivity extends ActionBarActivity {

	StateFragment sf;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_state);
		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		if (cu != null) {
			setTitle(cu.getName());
		}
		
		FragmentManager fm = getSupportFragmentManager();
		sf = (StateFragment)fm.findFragmentByTag("state");
		if (sf == null) {
			sf = new StateFragment();
		}
		fm.beginTransaction().replace(R.id.statusContainer, sf, "state").commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
