/*
 * Shows a list of control units and loads the one the user picks into the application. When the
 * view is created, a "wait" row is shown and a ControlUnitLoader is started with no code. If that
 * load reports no control unit, AsyncIndexLoader parses index.xml off the UI thread and
 * displayIndex fills the list with its entries. A click maps the row back to its integer key,
 * packs it into two bytes and starts a second loader. A loaded unit is stored in
 * BluetoothApplication, and the host activity is told through onDone; a loader error replaces the
 * rows with a single error row.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.ControlUnit;
import it.zenralor.app.R;
import it.zenralor.app.files.ControlUnitLoader;
import it.zenralor.app.files.IndexFile;

import java.io.File;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class CUListFragment extends Fragment implements
		ControlUnitLoader.LoaderCallbacks, AdapterView.OnItemClickListener {
	private ListView mList;
	private IndexFile mIndexFile;
	private ArrayAdapter<IndexFile.IndexEntry> mAdapter;
	/**
	 * Host activity, set in onAttach and cleared in onDetach, so a load that finishes after
	 * detaching does not call onDone.
	 */
	private OnFragmentInteractionListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_culist, container, false);
		mList = (ListView) v.findViewById(R.id.listCU);
		mAdapter = new ArrayAdapter<IndexFile.IndexEntry>(getActivity(),
				android.R.layout.simple_list_item_1);
		// Placeholder row with a null second argument; clicks on it are ignored because mIndexFile
		// is still null.
		mAdapter.add(new IndexFile.IndexEntry(getString(R.string.text_wait),
				null));
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
		// The first load passes no code; if it reports no control unit, onLoadComplete falls back
		// to reading the index.
		ControlUnitLoader loader = new ControlUnitLoader(null, getActivity());
		loader.setListener(this);
		loader.startLoading();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onError(ControlUnitLoader.LoaderError error) {
		// Only missing storage shows a toast and closes the activity; any other error, such as
		// FILE_ERROR from displayIndex, only swaps the rows. The getActivity check covers a
		// fragment that has already been detached.
		if (error == ControlUnitLoader.LoaderError.STORAGE_NOT_AVAILABLE) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.error_no_storage,
						Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
		}
		mAdapter.clear();
		mAdapter.add(new IndexFile.IndexEntry(getString(R.string.text_error),
				null));

	}

	@Override
	public void onLoadComplete(ControlUnit controlUnit) {
		if (controlUnit == null) {
			AsyncIndexLoader ail = new AsyncIndexLoader();
			// The two null arguments are ignored by doInBackground.
			ail.execute(null, null);
		} else {
			// Stores the unit application-wide, where other screens read it through
			// getControlUnit.
			BluetoothApplication.getInstance().setControlUnit(controlUnit);
			if (mListener != null) {
				mListener.onDone();
			}
		}
	}

	public void displayIndex() {
		// An index that is missing or cannot be read shows the error row.
		if (mIndexFile == null) {
			onError(ControlUnitLoader.LoaderError.FILE_ERROR);
			return;
		}
		mAdapter.clear();
		// Rows follow the iteration order of the entries map, which onItemClick scans again to
		// find a row's key.
		for (IndexFile.IndexEntry ie : mIndexFile.entries.values()) {
			mAdapter.add(ie);
		}
	}

	public interface OnFragmentInteractionListener {
		public void onDone();
	}

	private class AsyncIndexLoader extends AsyncTask<Void, Void, Void> {
		private IndexFile indexFile;

		@Override
		protected Void doInBackground(Void... params) {
			// Reads from the "xml" subfolder of the app's external files directory.
			// The application's folder: the fragment may be detached by now.
			File mPath = BluetoothApplication.getInstance().getExternalFilesDir("xml");
			File index = new File(mPath, "index.xml");
			if (index.exists()) {
				Serializer s = new Persister();
				try {
					// A parse failure leaves indexFile null, and onPostExecute then shows the
					// error row.
					indexFile = s.read(IndexFile.class, index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the field and the adapter are only touched there.
			mIndexFile = indexFile;
			displayIndex();
			super.onPostExecute(result);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// translate the position into a code and pass it to the loader; the wait and error rows
		// come before any index
		if (mIndexFile == null) return;
		// Linear scan: the clicked row object is compared with each map value using equals, and
		// the matching key is the unit's code.
		for (Map.Entry<Integer, IndexFile.IndexEntry> ie : mIndexFile.entries.entrySet()) {
			if (mAdapter.getItem(pos).equals(ie.getValue())) {
				int code = ie.getKey();
				byte[] codeb = new byte[2];
				// High byte first, and only the low 16 bits are kept; for example, code 258
				// (0x0102) becomes {0x01, 0x02}.
				codeb[0] = (byte) (code >>> 8 & 0xFF);
				codeb[1] = (byte) (code & 0xFF);
				ControlUnitLoader loader = new ControlUnitLoader(codeb,
						getActivity());
				// Hides the list while the chosen unit loads, so no second pick can start a
				// parallel load.
				parent.setVisibility(View.INVISIBLE);
				loader.setListener(this);
				loader.startLoading();
			}
		}

	}
}
