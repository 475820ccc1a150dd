/*
 * Shows the app name and the installed version name, looked up through the package manager, in one
 * padded TextView with no options menu.
 */
package it.zenralor.app.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.TextView;

import it.zenralor.app.R;

/**
 * Info screen: the app's name and version.
 */
public class InfoActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version;
		try {
			// Flag 0 asks for the basic package info, which is enough for versionName.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found the screen still shows, with "?" as the version.
			version = "?";
		}
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		// text_info is a format string that takes the version as its argument.
		text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.text_info, version));
		setContentView(text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
