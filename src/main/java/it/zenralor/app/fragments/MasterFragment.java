/*
 * Shows the control unit's settings, advanced or basic according to the "advanced" argument, and
 * reports the tapped row's position to the host. On a screen at least 720dp wide it works in
 * two-pane mode. The list then allows a single checked row, and the stored position is re-checked
 * and reported on creation and on resume, so the detail pane matches the list. notifyChange
 * rebinds the visible rows in place, while notifyInvalidated builds a new adapter. Without a
 * control unit, the activity is closed.
 */
package it.zenralor.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.adapters.SettingAdapter;

public class MasterFragment extends Fragment implements AdapterView.OnItemClickListener {
	ListView settingList;
	SettingAdapter data;
	private OnFragmentInteractionListener mListener;
	private int position;
	private boolean twopane;
	private boolean isadvanced;

	/**
	 * Only the visible rows are rebound; rows off screen get fresh data from the adapter when they
	 * scroll into view.
	 */
	public void notifyChange() {
		if (settingList != null) {
			for (int i = settingList.getFirstVisiblePosition(); i <= settingList
					.getLastVisiblePosition(); i++) {
				updateValue(i);
			}
		}
	}

	public void updateValue(int position) {
		// Child indexes count from the first visible row; with row 10 at the top, position 12 is
		// child 2. Passing that child as convertView rebinds it in place.
		View view = settingList.getChildAt(position - settingList.getFirstVisiblePosition());
		settingList.getAdapter().getView(position, view, settingList);
	}

	public MasterFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Retained, so position and twopane survive rotation.
		setRetainInstance(true);
		if (this.getArguments() != null) {
			isadvanced = this.getArguments().getBoolean("advanced");
		}
		BluetoothApplication bta = BluetoothApplication.getInstance();
		View v = inflater.inflate(R.layout.fragment_master, container, false);
		settingList = (ListView) v.findViewById(R.id.settingList);
		if (bta.getControlUnit() != null) {
			data = new SettingAdapter(getActivity(), bta.getControlUnit()
					.getSettingList(isadvanced));
			settingList.setAdapter(data);
			settingList.setOnItemClickListener(this);
			selectItem();
		} else {
			if (getActivity() != null)
				getActivity().finish();
			// With no control unit there is nothing to show, so no view is returned.
			v = null;
		}
		return v;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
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
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		// Converts pixels to dp; for example, 1440 px at density 2 gives 720dp, which turns on
		// two-pane mode.
		float dpWidth = outMetrics.widthPixels / density;
		if (dpWidth >= 720) {
			twopane = true;
		} else {
			twopane = false;
		}
	}

	@Override
	public void onResume() {
		selectItem();
		super.onResume();
	}

	public void selectItem() {
		if (settingList != null) {
			if (twopane) {
				settingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				settingList.setItemChecked(position, true);
				settingList.setSelection(position);
				// Tells the host about the checked row straight away, so the detail pane shows it
				// without a tap.
				mListener.onFragmentInteraction(position);
			} else {
				settingList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			}
		}
	}

	public void setPosition(int position) {
		// Stored for selectItem, and the list scrolls to it if a view already exists.
		this.position = position;
		if (settingList != null) {
			settingList.setSelection(position);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", position);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The host is told before the position is stored, so selectItem re-checks this row later.
		mListener.onFragmentInteraction(pos);
		position = pos;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(int pos);
	}

	public void notifyInvalidated() {
		// Rebuilds from the control unit as it is now, and finds the list again through the
		// activity's view hierarchy instead of the stored reference.
		data = new SettingAdapter(getActivity(), BluetoothApplication
				.getInstance().getControlUnit().getSettingList(isadvanced));
		settingList = null;
		settingList = (ListView) getActivity()
				.findViewById(R.id.settingList);
		settingList.setAdapter(data);
	}
}
