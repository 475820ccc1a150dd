/*
 * Shows one on/off setting as a toggle with its description and a seven-segment label. Each toggle
 * is written back to the setting as 1 or 0, and then the host activity is told which list position
 * changed. setSetting must be called before the view is created, since onCreateView reads the
 * setting without a null check. update() copies the setting's state into the widgets.
 */
package it.zenralor.app.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.zenralor.app.R;
import it.zenralor.app.settings.BooleanSetting;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.views.SevenSegmentGroupView;

public class BoolSettingFragment extends SettingFragment implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Index read from the POSITION argument and passed back to the host so it knows which setting
	 * changed; it stays 0 when no arguments are set.
	 */
	private int position;
	private ToggleButton switcher;
	private TextView textDescription;
	private int value;
	private String description;
	private BooleanSetting setting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bool_setting, container,
				false);

		// Keeps this instance, and with it the setting supplied through setSetting, across
		// activity re-creation.
		this.setRetainInstance(true);
		if (this.getArguments() != null) {
			position = getArguments().getInt(POSITION);
		}
		switcher = (ToggleButton) v.findViewById(R.id.switcher);
		textDescription = (TextView) v.findViewById(R.id.textDescription);
		update();
		// The listener is attached after update(), so showing the stored value is not taken for a
		// change by the user.
		switcher.setOnCheckedChangeListener(this);
		SevenSegmentGroupView ssgw = (SevenSegmentGroupView) v
				.findViewById(R.id.sevenSegmentGroupView1);
		if (ssgw != null)
			ssgw.showString(setting.getSegmentText());

		// Advanced settings light the second and third points of the segment display; others light
		// none.
		if (setting.isAdvanced())
			ssgw.setPoints(false, true, true);
		else
			ssgw.setPoints(false, false, false);

		return v;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked maps to 1 and unchecked to 0, the same encoding update() reads back.
		value = isChecked ? 1 : 0;
		setting.setValue(value);
		mListener.onValueChanged(position);

	}

	@Override
	public void setSetting(Setting setting) {
		if (setting != null) {
			if (setting instanceof BooleanSetting) {
				this.setting = (BooleanSetting) setting;
			} else {
				throw (new IllegalArgumentException(
						"Invalid Type of setting passed to setSetting() for this Fragment, expected BooleanSetting, got "
								+ setting.getClass().getSimpleName()));
			}
		} else {
			throw (new IllegalArgumentException("setting needs to be != null"));
		}

	}

	@Override
	public void update() {
		if (setting != null) {
			value = setting.getValue();
			description = setting.getDescription();
			switcher.setChecked(value == 1 ? true : false);
			textDescription.setText(description);
		}
	}
}
