/*
 * Headless, retained fragment that finds saved settings files and loads one into the current
 * control unit. findFiles hands the search to FindFile and passes the resulting list on to the
 * host's LoaderCallbacks. loadFile parses the file off the UI thread as a SaveHolder, checks every
 * code/value pair against the control unit, and applies the values only if all of them pass. It
 * then reports through loadCompleted. When the launching intent carries OFFLINE=true, the applied
 * values also become the defaults.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.files.FindFile;
import it.zenralor.app.files.SaveHolder;
import it.zenralor.app.settings.Setting;

import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LoadFileFragment extends Fragment implements FindFile.FindFileListener {
	private boolean offline;

	public interface LoaderCallbacks {
		public void fileListReady(ArrayList<File> list);

		public void loadCompleted(boolean noErrors);
	}

	int mCode;
	LoaderCallbacks mCallbacks;
	/**
	 * Taken once, when the fragment object is created; a control unit set later in the application
	 * is not seen by this field.
	 */
	ControlUnit settings = BluetoothApplication.getInstance().getControlUnit();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		// Read from the host's launch intent on every attach.
		offline = activity.getIntent().getBooleanExtra("OFFLINE", false);
		try {
			mCallbacks = (LoaderCallbacks) activity;
		} catch (ClassCastException e) {
			// A host that does not implement LoaderCallbacks leaves mCallbacks null, so its
			// results are dropped instead of crashing.
			e.printStackTrace();
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mCallbacks = null;
		super.onDetach();
	}

	public void findFiles(File path, int code) {
		FindFile ff = new FindFile(this, code);
		ff.execute(path);
	}

	public void loadFile(File path) {
		LoadFile lf = new LoadFile();
		lf.execute(path);
	}

	private class LoadFile extends AsyncTask<File, Void, Void> {
		private boolean noErrors = true;

		@Override
		protected Void doInBackground(File... params) {
			File mFile = params[0];
			// A null, missing or unreadable path skips parsing, leaves noErrors true and so still
			// reports success.
			if (mFile != null && mFile.isFile() && mFile.exists()
					&& mFile.canRead()) {
				Serializer s = new Persister();
				SaveHolder sh = new SaveHolder();
				try {
					sh = s.read(SaveHolder.class, mFile);
				} catch (Exception e) {
					// a file that cannot be parsed loads nothing and reports the failure
					e.printStackTrace();
					noErrors = false;
					return null;
				}
				if (sh != null) {
					// check if every setting can be set in the remote
					for (Byte b : sh.settings.keySet()) {
						if ((settings.getSettingWithCode(b) == null)
								|| (!settings.getSettingWithCode(b)
										.checkValue(sh.settings.get(b)))) {
							noErrors = false;
							return null;
						}
					}

					// set values to the settings
					Setting sett;
					for (Byte b : sh.settings.keySet()) {
						// Cannot be null here, since the first loop checked every key.
						sett = settings.getSettingWithCode(b);
						sett.setValue(sh.settings.get(b));

						if (offline) {
							sett.setCurrentValueAsDefault();
						}
					}

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; mCallbacks is null once the fragment has detached.
			if (mCallbacks != null)
				mCallbacks.loadCompleted(noErrors);
			super.onPostExecute(result);
		}

	}

	@Override
	public void onError() {
		// nothing is done
	}

	@Override
	public void fileListReady(ArrayList<File> result) {
		if (mCallbacks != null)
			mCallbacks.fileListReady(result);
	}

}
