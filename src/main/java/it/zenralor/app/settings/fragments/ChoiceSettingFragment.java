/*
 * Presents a setting with a numbered list of options as radio buttons, numbered from the setting's
 * start value, and stores the chosen number in the setting. update() rebuilds the buttons from the
 * setting and checks the stored one before onCreateView attaches the group listener, so showing
 * the stored value reports nothing to the host. When no setting was supplied, onCreateView returns
 * no view.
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
import it.zenralor.app.settings.ChoiceSetting;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.views.SevenSegmentGroupView;

public class ChoiceSettingFragment extends SettingFragment implements
		RadioGroup.OnCheckedChangeListener {

	private int position;
	private ChoiceSetting setting;
	RadioButton[] choices;
	RadioGroup choicesContainer;
	TextView textDescription;
	private int value;
	private String description;
	private int min;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;

		if (setting == null) {
			v = null;
		} else {
			v = inflater.inflate(R.layout.fragment_choice_setting, container,
					false);
			if (this.getArguments() != null) {
				position = getArguments().getInt(POSITION);
			}
			choicesContainer = (RadioGroup) v.findViewById(R.id.choiceContainer);
			textDescription = (TextView) v.findViewById(R.id.textDescription);

			update();
			choicesContainer.setOnCheckedChangeListener(this);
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
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Scans every button rather than using checkedId, and turns the checked index back into a
		// value: with start 1, index 2 gives 3.
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] != null && choices[i].isChecked()) {
				value = min + i;
				setting.setValue(value);
				mListener.onValueChanged(position);
			}
		}

	}

	@Override
	public void setSetting(Setting setting) {
		if (setting != null) {
			if (setting instanceof ChoiceSetting) {
				this.setting = (ChoiceSetting) setting;
			} else {
				throw (new IllegalArgumentException(
						"Invalid Type of setting passed to setSetting() for this Fragment, expected ChoiceSetting, got "
								+ setting.getClass().getSimpleName()));
			}
		} else {
			throw (new IllegalArgumentException("setting needs to be != null"));
		}

	}

	@Override
	public void update() {
		if (setting != null) {
			min = setting.getStart();
			value = setting.getValue();
			description = setting.getDescription();
			choices = new RadioButton[setting.getSize()];
			// Old buttons are cleared so that a repeated update() does not append a second set.
			choicesContainer.removeAllViews();
			for (int i = 0; i < setting.getSize(); i++) {
				choices[i] = new RadioButton(getActivity());
				choices[i].setText((setting.getStart() + i) + " - "
						+ setting.getOption(i));
				choicesContainer.addView(choices[i]);
				// The stored value is offset by the start to find its button: start 1 and value 3
				// check the button at index 2, and a value outside the range checks none.
				if (i == value - min)
					choicesContainer.check(choices[i].getId());
			}
			textDescription.setText(description);
		}
	}

}
