/*
 * Base for the per-type setting editors: each one receives its setting through setSetting, redraws
 * from it in update(), and reports edits to the attached activity by list position.
 */
package it.zenralor.app.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.zenralor.app.settings.Setting;

public abstract class SettingFragment extends Fragment {

	public static final String POSITION = "position";
	public static final String ADVANCED = "advanced";
	public static final String OFFLINE = "OFFLINE";

	protected OnValueChangedListener mListener;

	@Override
	public void onAttach(Activity activity) {
		try {
			// The host activity must implement OnValueChangedListener; any other host fails
			// attachment with a ClassCastException.
			mListener = (OnValueChangedListener) activity;
		} catch (Exception e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Cleared so that a detached fragment holds no reference to the old activity.
		mListener = null;
		super.onDetach();
	}

	@Override
	public abstract View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	public abstract void setSetting(Setting setting);

	public abstract void update();

	public interface OnValueChangedListener {
		public void onValueChanged(int position);
	}
}
