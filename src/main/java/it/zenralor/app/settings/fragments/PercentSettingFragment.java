/*
 * Edits a percentage setting with a seek bar whose steps map onto the setting's min-to-max range.
 * An optional checkbox replaces the number with the special value -1. Dragging writes each value
 * into the setting at once but notifies the host only when the touch ends, while toggling the
 * checkbox writes and notifies together. update() loads the range and value from the setting and
 * wires both listeners.
 */
package it.zenralor.app.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.zenralor.app.R;
import it.zenralor.app.settings.PercentSetting;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.views.SevenSegmentGroupView;

public class PercentSettingFragment extends SettingFragment implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private int position;
	PercentSetting setting;
	int value;
	int min;
	int max;
	int step;
	SeekBar valueBar;
	TextView textDescription;
	TextView textValue;
	CheckBox persCheck;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_percent_setting, container,
				false);
		if (setting == null) {
			v = null;
		} else {
			if (this.getArguments() != null) {
				position = getArguments().getInt(POSITION);
			}
			valueBar = (SeekBar) v.findViewById(R.id.valueBar);
			textValue = (TextView) v.findViewById(R.id.textValue);
			persCheck = (CheckBox) v.findViewById(R.id.persCheck);
			textDescription = (TextView) v.findViewById(R.id.textDescription);
			update();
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
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress counts steps above min: with min 10 and step 5, progress 5 gives 35.
		value = step * progress + min;
		textValue.setText((value) + "%");
		setting.setValue(value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The host is told only once per drag, after onProgressChanged has already stored the
		// value.
		mListener.onValueChanged(position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			value = -1;
			setting.setValue(value);
			valueBar.setEnabled(false);
			mListener.onValueChanged(position);
		} else {
			// Unticking restores the value the bar still points at, since the bar kept its
			// position while disabled.
			value = valueBar.getProgress() * step + min;
			setting.setValue(value);
			valueBar.setEnabled(true);
			mListener.onValueChanged(position);
		}
		textValue.setText(setting.getReadableValue());
	}

	@Override
	public void setSetting(Setting setting) {
		if (setting != null) {
			if (setting instanceof PercentSetting) {
				this.setting = (PercentSetting) setting;
			} else {
				throw (new IllegalArgumentException(
						"Invalid Type of setting passed to setSetting() for this Fragment, expected PercentSetting, got "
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
			step = setting.getStep();
			min = setting.getMin();
			max = setting.getMax();

			persCheck.setVisibility(setting.isPersonalizable() ? View.VISIBLE
					: View.GONE);
			// The listener is attached before setChecked, so a stored -1 that ticks the box runs
			// onCheckedChanged, which disables the bar.
			persCheck.setOnCheckedChangeListener(this);
			persCheck.setChecked(value == -1 ? true : false);

			textDescription.setText(setting.getDescription());
			// The bar counts steps, not percent: min 10, max 100 and step 5 give a bar maximum of
			// 18.
			valueBar.setMax((max - min) / (step));
			// With -1 stored there is no position to show, so the bar is placed at the default
			// value instead, ready for when the box is unticked.
			valueBar.setProgress(value != -1 ? (value - min) / (step)
					: (setting.getDefaultValue() - min) / step);
			valueBar.setOnSeekBarChangeListener(this);
			textValue.setText(setting.getReadableValue());
		}
	}
}
