/*
 * Lists the saved files for the current control unit and loads the one the user confirms. A
 * LoadFileFragment is found again by the tag "loader" after recreation, or added once. onCreate
 * asks it to search the unit's folder, and it answers through fileListReady. A click records the
 * position and opens an overwrite prompt, and confirming passes that file to loadFile.
 * loadCompleted then reports the outcome and closes the screen. The selected position is the state
 * shared between the click and the confirm, and it is saved so a confirm arriving after rotation
 * still finds it.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.adapters.FileAdapter;
import it.zenralor.app.fragments.LoadFileFragment;
import it.zenralor.app.fragments.PromptFragment;

import java.io.File;
import java.util.ArrayList;

public class LoadFileActivity extends FragmentActivity implements LoadFileFragment.LoaderCallbacks,
		AdapterView.OnItemClickListener, PromptFragment.DialogCallback {
	
	FileAdapter mAdapter;
	ListView listFiles;
	LoadFileFragment loader;
	/**
	 * Adapter position of the file waiting for the overwrite confirm. It is restored from the
	 * "selected" key in onCreate.
	 */
	int selectedFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_file);
		
		listFiles = (ListView) findViewById(R.id.listFiles);
		listFiles.setOnItemClickListener(this);
		if (savedInstanceState != null) {
			 selectedFile = savedInstanceState.getInt("selected");
		}
		
		FragmentManager fm = getSupportFragmentManager();
		// Reusing the fragment registered under this tag keeps a recreated activity from adding a
		// second loader.
		loader = (LoadFileFragment) fm.findFragmentByTag("loader");
		if (loader == null) {
			loader = new LoadFileFragment();
			fm.beginTransaction().add(loader, "loader").commit();
		}
		
		// One folder per control unit name: <external storage>/Zenralor/saves/<name>/.
		File path = new File(Environment.getExternalStorageDirectory() + "/Zenralor/saves/" +
				BluetoothApplication.getInstance().getControlUnit().getName() + "/");
		// The search runs again on every onCreate, rotation included. Besides the folder, the
		// fragment receives the control unit's code.
		loader.findFiles(path, BluetoothApplication.getInstance().getControlUnit().getCode());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void fileListReady(ArrayList<File> list) {
		// mAdapter stays null until this callback runs, so onItemClick and buttonClicked depend on
		// the list having arrived.
		mAdapter = new FileAdapter(this, list, false);
		listFiles.setAdapter(mAdapter);
	}
	
	@Override
	public void loadCompleted(boolean result) {
		// RESULT_OK is set whether or not the load succeeded; only the toast tells the two cases
		// apart.
		this.setResult(FragmentActivity.RESULT_OK);
		if (result) Toast.makeText(this, R.string.text_load_complete, Toast.LENGTH_SHORT).show();
		else Toast.makeText(this, R.string.text_error, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null entry opens no prompt and leaves selectedFile unchanged.
		if (mAdapter.getItem(position) != null) {
			PromptFragment pf = PromptFragment.newInstance(getString(R.string.title_overwrite),
					getString(R.string.text_overwrite));
			pf.show(getSupportFragmentManager(), "overwrite");
			// The position is stored because the answer arrives later through buttonClicked, not
			// here.
			selectedFile = position;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("selected", selectedFile);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void buttonClicked(String tag, int which, String value) {
		// Only a confirm (BUTTON_OK) on the "overwrite" dialog starts a load.
		if (tag.equals("overwrite") && which == PromptFragment.BUTTON_OK) {
			loader.loadFile((File) mAdapter.getItem(selectedFile));
		}
	}
}
