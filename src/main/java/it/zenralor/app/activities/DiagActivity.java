/*
 * Hosts a DiagFragment in the diagContainer layout and shows no options menu. A new DiagFragment
 * replaces the container's content on every onCreate, including recreation after a configuration
 * change.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import it.zenralor.app.R;
import it.zenralor.app.fragments.DiagFragment;

public class DiagActivity extends ActionBarActivity {

	Integer i;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diag);
		getSupportFragmentManager().beginTransaction().replace(R.id.diagContainer, new DiagFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
