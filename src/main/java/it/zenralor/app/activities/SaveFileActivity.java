/*
 * Saves to an XML file in the control unit's folder, either over a file picked from the list or
 * under a newly typed name. A ViewSwitcher holds two pages: a null list entry shows the second,
 * and cancel returns to the first. Both paths set file and go through saveFile, which asks before
 * overwriting an existing file and otherwise calls save. SaveFileFragment does the listing and the
 * writing and reports back through gotFiles and finished. The target file and the visible page are
 * kept across recreation.
 */
package it.zenralor.app.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.adapters.FileAdapter;
import it.zenralor.app.fragments.PromptFragment;
import it.zenralor.app.fragments.SaveFileFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveFileActivity extends FragmentActivity implements PromptFragment.DialogCallback,
		SaveFileFragment.SaveCallbacks, AdapterView.OnItemClickListener {
	
	Pattern pattern;
	
	ViewSwitcher vs;
	ListView lv;
	Button ok;
	Button cancel;
	EditText editFileName;
	ArrayList<File> al;
	FileAdapter aa;
	File file;
	SaveFileFragment saver;
	
	
	
	public SaveFileActivity() {
		// Names must be one or more ASCII letters, digits, spaces, underscores or hyphens. An
		// empty name, or one with a dot such as "a.b", fails.
		pattern = Pattern.compile("^([a-zA-Z0-9 s_-]+)$");
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before any content is set, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_file);
		
		vs = (ViewSwitcher) findViewById(R.id.switcher1);
		lv = (ListView) findViewById(R.id.listView1);
		ok = (Button) findViewById(R.id.buttonOk);
		cancel = (Button) findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vs.setDisplayedChild(0);
			}
		});
		editFileName = (EditText) findViewById(R.id.editFileName);
		
		saver = (SaveFileFragment) getSupportFragmentManager().findFragmentByTag("saver");
		if (saver == null) {
			saver = new SaveFileFragment();
			getSupportFragmentManager().beginTransaction().add(saver, "saver").commit();
		}
		// Retaining the fragment keeps it and its file list across recreation.
		saver.setRetainInstance(true);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A name that does not match does nothing, and no message is shown.
				Matcher matcher = pattern.matcher(editFileName.getText());
				if (matcher.matches()) {
					
					File path = getPath();
					if (path != null) {
						// The suffix is added here: typing "test 1" targets "test 1.xml" in the
						// unit folder.
						file = new File(path, editFileName.getText() + ".xml");
						saveFile(file);
					}
					
				}
			}
		});
		
		showFiles();
	
		lv.setOnItemClickListener(this);
		
		if (savedInstanceState != null) {
			vs.setDisplayedChild(savedInstanceState.getInt("page"));
			file = (File) savedInstanceState.getSerializable("file");
		}
	}
	
	private void saveFile(File f) {
		if (f.exists()) {
			PromptFragment pf = PromptFragment.newInstance(getString(R.string.title_overwrite_file),
					getString(R.string.text_overwrite_file) + f.getName().substring(0, f.getName().lastIndexOf('.')) + "?");
			pf.show(getSupportFragmentManager(), "overwrite");
		} else {
			save();
		}
	}
	
	private void showFiles() {
		// A null list means no search has finished yet. This starts one, and gotFiles later calls
		// back here to fill the list.
		if (saver.getFileList() == null) {
			saver.findFiles(getPath());
		} else {
			al = saver.getFileList();
			aa = new FileAdapter(this, al, true);
			lv.setAdapter(aa);
		}
	}
	
	public File getPath() {
		File path = new File(Environment.getExternalStorageDirectory().getPath() + "/Zenralor/saves/" + BluetoothApplication.getInstance().getControlUnit().getName() + "/");
		// mkdirs creates the folder on first use so listing and saving have a directory to work
		// in.
		if (path != null) {
			if (!path.exists()) {
				path.mkdirs();
			}
		}
		return path;
	}
	
	protected void save() {
		// Writes whatever file holds at that moment. It is set by the name entry or a list click
		// before saveFile runs, and restored after recreation so a late overwrite confirm still
		// has its target.
		saver.saveFile(file);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("page", vs.getDisplayedChild());
		if (file != null) {
			// File is Serializable, so the target survives recreation; it is stored only once it
			// has been set.
			outState.putSerializable("file", file);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}


	@Override
	public void buttonClicked(String tag, int which, String value) {
		if (tag.equals("overwrite")) {
			if (which == PromptFragment.BUTTON_OK) {
				save();
			}
		}
	}

	@Override
	public void finished() {
		Toast.makeText(SaveFileActivity.this, R.string.text_save_complete, Toast.LENGTH_SHORT).show();
		// The screen closes right after a save completes; nothing is passed back with setResult.
		finish();
	}

	@Override
	public void gotFiles() {
		showFiles();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = (File) aa.getItem(position);
		// A null entry opens the second page for a new name instead of choosing a file.
		if (f == null) vs.setDisplayedChild(1);
		else {
			file = f;
			saveFile(f);
		}
	}
}
