/*
 * Edits a time setting through a ValuePicker. For the setting whose segment text is "UrA" it adds
 * a three-way radio group, whose two extra options store the special values -1 and -2 instead of a
 * picked time. Picker changes only notify the host activity. Radio changes write the setting,
 * enable or disable the picker, notify the host, and hand the setting back to the picker. When no
 * setting was supplied, onCreateView returns no view.
 */
package it.zenralor.app.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.zenralor.app.R;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.settings.TimeSetting;
import it.zenralor.app.views.SevenSegmentGroupView;
import it.zenralor.app.views.ValuePicker;

public class TimeSettingFragment extends SettingFragment implements
		ValuePicker.onValueChangedListener {

	private int position;
	TimeSetting setting;
	int value;
	int min;
	int max;
	int step;
	ValuePicker vp;
	TextView textDescription;
	RadioGroup rgpUra;
	RadioButton rbtUraSSR;
	RadioButton rbtUraHSR;
	RadioButton rbtUraValue;
	private String description;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (this.getArguments() != null) {
			position = getArguments().getInt(POSITION);
		}
		View v = inflater.inflate(R.layout.fragment_time_setting, container,
				false);
		if (setting == null) {
			v = null;
		} else {
			textDescription = (TextView) v.findViewById(R.id.textDescription);
			vp = (ValuePicker) v.findViewById(R.id.valuePicker1);
			rgpUra = (RadioGroup) v.findViewById(R.id.rgpUra);
			rbtUraSSR = (RadioButton) v.findViewById(R.id.rbtUraSSR);
			rbtUraHSR = (RadioButton) v.findViewById(R.id.rbtUraHSR);
			rbtUraValue = (RadioButton) v.findViewById(R.id.rbtUraValue);

			update();

			vp.setListener(this);

			SevenSegmentGroupView ssgw = (SevenSegmentGroupView) v
					.findViewById(R.id.sevenSegmentGroupView1);
			ssgw.showString(setting.getSegmentText());
			if (setting.isAdvanced())
				ssgw.setPoints(false, true, true);
			else
				ssgw.setPoints(false, false, false);
		}

		return v;
	}

	@Override
	public void onValueChanged(int value) {
		// Guards against a picker event arriving while detached, after onDetach has cleared the
		// listener.
		if (mListener != null) {
			mListener.onValueChanged(position);
		}
	}

	@Override
	public void setSetting(Setting setting) {
		if (setting != null) {
			if (setting instanceof TimeSetting) {
				this.setting = (TimeSetting) setting;
			} else {
				throw (new IllegalArgumentException(
						"Invalid Type of setting passed to setSetting() for this Fragment, expected TimeSetting, got "
								+ setting.getClass().getSimpleName()));
			}
		} else {
			throw (new IllegalArgumentException("setting needs to be != null"));
		}
	}

	@Override
	public void update() {
		if (setting != null) {
			description = setting.getDescription();
			textDescription.setText(description);
			if (setting.getSegmentText().equals("UrA")) {
				rgpUra.setVisibility(View.VISIBLE);
				// -1 selects the HSR button and -2 the SSR button, and both disable the picker
				// since no time applies; any other value is treated as a real time.
				if (setting.getValue() == -1) {
					rbtUraValue.setChecked(false);
					rbtUraSSR.setChecked(false);
					rbtUraHSR.setChecked(true);
					vp.setEnabled(false);
				} else if (setting.getValue() == -2) {
					rbtUraValue.setChecked(false);
					rbtUraSSR.setChecked(true);
					rbtUraHSR.setChecked(false);
					vp.setEnabled(false);
				} else {
					rbtUraValue.setChecked(true);
					rbtUraSSR.setChecked(false);
					rbtUraHSR.setChecked(false);
					vp.setEnabled(true);
				}

				// Attached after the buttons show the stored value, so showing it on the first
				// update writes nothing back.
				rgpUra.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.rbtUraSSR) {
							value = -2;
							setting.setValue(value);
							vp.setEnabled(false);
							mListener.onValueChanged(position);
						} else if (checkedId == R.id.rbtUraHSR) {
							value = -1;
							setting.setValue(value);
							vp.setEnabled(false);
							mListener.onValueChanged(position);
						} else {
							// Returning to a plain time starts from the setting's default, since
							// -1 or -2 holds no time to keep.
							value = setting.getDefaultValue();
							setting.setValue(value);
							vp.setEnabled(true);
							mListener.onValueChanged(position);
						}
						vp.setSetting(setting);
					}
				});
			} else {
				// Other time settings show only the picker.
				rgpUra.setVisibility(View.GONE);
			}
			// Hands the current setting to the picker on every update.
			vp.setSetting(setting);
		}
	}
}
