/*
 * Builds the help screen in code: the help string in a padded TextView inside a ScrollView, with
 * no options menu.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.ScrollView;
import android.widget.TextView;

import it.zenralor.app.R;

/**
 * Help screen: how to connect, the unit menu and offline mode.
 */
public class HelpActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setText(R.string.text_help);
		// The ScrollView lets help text taller than the screen be scrolled.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from showing.
		return false;
	}
}
