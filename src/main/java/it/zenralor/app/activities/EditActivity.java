/*
 * Shows the editor for one setting of the application's control unit, picked by the "advanced" and
 * "position" intent extras. The setting's own generateFragment builds the fragment, and that
 * fragment gets the same extras as arguments. The result is RESULT_OK unless the screen is at
 * least 720dp wide; then the result is RESULT_CANCELED and the activity finishes.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.settings.fragments.SettingFragment;

public class EditActivity extends ActionBarActivity implements
		SettingFragment.OnValueChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setResult(RESULT_OK);

		Display mDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics mMetrics = new DisplayMetrics();
		mDisplay.getMetrics(mMetrics);

		float density = getResources().getDisplayMetrics().density;
		// Width in dp is pixels divided by density. For example, 1440 px at density 2.0 gives 720
		// dp, which meets the threshold below.
		float dpWidth = mMetrics.widthPixels / density;

		if (dpWidth >= 720) {
			// closes activity on wide screens (720dp or more)
			setResult(RESULT_CANCELED);
			// finish does not return early, so the fragment setup below still runs once before the
			// activity closes.
			finish();
		}

		// The intent must carry extras with both keys, and the position must index the list chosen
		// by the advanced flag.
		boolean advanced = getIntent().getExtras().getBoolean("advanced");
		int position = getIntent().getExtras().getInt("position");
		Setting mSetting = BluetoothApplication.getInstance().getControlUnit()
				.getSettingList(advanced).get(position);

		setTitle(mSetting.getName());
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		SettingFragment sf = BluetoothApplication.getInstance()
				.getControlUnit().getSettingList(advanced)
				.get(position).generateFragment();
		sf.setArguments(getIntent().getExtras());
		ft.replace(R.id.settingsContainer, sf);
		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow turned on in onCreate simply closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onValueChanged(int position) {
	}
}
