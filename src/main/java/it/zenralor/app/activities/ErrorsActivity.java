/*
 * Shows the control unit's stored errors through an ErrorsFragment, with menu actions to refresh
 * them or, after a confirmation prompt, delete them. The title is the control unit's name when a
 * unit is set. The fragment is kept under the tag "errors" and reused after recreation, so the
 * menu and prompt callbacks act on the fragment that is on screen.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.fragments.ErrorsFragment;
import it.zenralor.app.fragments.PromptFragment;

public class ErrorsActivity extends ActionBarActivity implements
		PromptFragment.DialogCallback {

	private ErrorsFragment ef;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_errors);

		ControlUnit cu = BluetoothApplication.getInstance().getControlUnit();
		if (cu != null) {
			setTitle(cu.getName());
		}

		FragmentManager fm = getSupportFragmentManager();

		ef = (ErrorsFragment) fm.findFragmentByTag("errors");
		if (ef == null) {
			ef = new ErrorsFragment();
		}

		// Replacing with the found instance keeps the same tag, so a later recreation finds this
		// fragment again.
		fm.beginTransaction().replace(R.id.FLErrors, ef, "errors").commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.errors, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_update) {
			ef.update();
		} else if (id == R.id.action_delete) {
			PromptFragment pf = PromptFragment.newInstance(
					getString(R.string.title_delete_errors),
					getString(R.string.text_delete_errors));
			pf.show(getSupportFragmentManager(), "delete");
		}
		return super.onOptionsItemSelected(item);
	}

	public void buttonClicked(String tag, int which, String value) {
		// Only OK on the "delete" prompt deletes. Any other tag or button does nothing.
		if (tag.equals("delete") && which == PromptFragment.BUTTON_OK) {
			ef.delete();
		}
	}
}
