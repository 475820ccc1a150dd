/*
 * Shows the control unit list in a CUListFragment, kept under the tag "CUList" and retained across
 * configuration changes, with the window title bar removed. When the fragment reports it is done,
 * SettingsActivity opens with the OFFLINE extra set to true and this activity finishes.
 */
package it.zenralor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.Window;

import it.zenralor.app.R;
import it.zenralor.app.fragments.CUListFragment;

public class ListCUActivity extends FragmentActivity implements
		CUListFragment.OnFragmentInteractionListener {

	CUListFragment listCU;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must be called before any content is set, so it comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_cu);
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		listCU = (CUListFragment) fm.findFragmentByTag("CUList");

		if (listCU == null) {
			listCU = new CUListFragment();
		}

		listCU.setRetainInstance(true);
		ft.replace(R.id.cuListLayout, listCU, "CUList").commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDone() {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra("OFFLINE", true);
		startActivity(i);
		finish();
	}
}
