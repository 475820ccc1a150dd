/*
 * Holds a percentage parameter limited to min..max inside 0..100 in multiples of step. When
 * personalizable is set, the special value -1 is also allowed and is shown as "P". The annotated
 * constructor used by Simple XML clamps the bounds, corrects step and value, and fixes
 * initialValue and defaultValue. Afterwards setValue goes through checkValue, while resetToDefault
 * and factoryReset restore defaultValue and initialValue. getPacket encodes the value as two
 * big-endian bytes after the code.
 */
package it.zenralor.app.settings;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.fragments.PercentSettingFragment;
import it.zenralor.app.settings.fragments.SettingFragment;

import java.util.HashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class PercentSetting implements Setting {
    @ElementMap(attribute = true, name = "ns", entry = "n", key = "lang")
    private HashMap<String, String> names;
    @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang")
    private HashMap<String, String> descriptions;
    @Attribute(name = "cd")
    private byte code;
    @Attribute(name = "min")
    private int min;
    @Attribute(name = "max")
    private int max;
    @Attribute(name = "step")
    private int step;
    @Attribute(name = "v")
    private int value;
    @Attribute(name = "per")
    private boolean personalizable;
    @Attribute(name = "adv")
    private boolean advanced;
    @Attribute(name = "seg")
    private String segmentText;

    private int initialValue;
    private int defaultValue;

    private PercentSetting(@ElementMap(attribute = true, name = "ns", entry = "n", key = "lang") HashMap<String, String> names,
                           @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang") HashMap<String, String> descriptions,
                           @Attribute(name = "seg") String segmentText,
                           @Attribute(name = "cd") byte code,
                           @Attribute(name = "min") int min,
                           @Attribute(name = "max") int max,
                           @Attribute(name = "v") int value,
                           @Attribute(name = "step") int step,
                           @Attribute(name = "per") boolean personalizable,
                           @Attribute(name = "adv") boolean advanced) {
        this.names = names;
        this.descriptions = descriptions;
        this.code = code;
        // Bounds are clamped into 0..100. For example, min -5 and max 150 become 0 and 100.
        if (min >= 0) {
            this.min = min;
        } else {
            this.min = 0;
        }
        if (max <= 100) {
            this.max = max;
        } else {
            this.max = 100;
        }
        // The divisibility check uses the clamped min and max. A step of 0 throws
        // ArithmeticException here.
        if ((this.max - this.min) % step == 0) {
            this.step = step;
        } else {
            this.step = 1;
        }
        // This check uses this.step: with min 0, max 100 and step 3, this.step becomes 1 and a
        // value of 50 stays. The value is not range-checked here.
        if (value % this.step == 0 || (value == -1 && personalizable)) {
            this.value = value;
        } else {
            // A value that fails the check becomes 1, whatever min or step are.
            this.value = 1;
        }
        // Both values are taken after the correction above, so factoryReset and resetToDefault
        // never restore an uncorrected value.
        this.initialValue = this.value;
        this.defaultValue = this.initialValue;
        // personalizable is assigned only here, so the value check above must use the parameter,
        // not the field, which is still false at that point.
        this.personalizable = personalizable;
        this.advanced = advanced;
        // segmentText is kept only when it has exactly three characters.
        if (segmentText != null && segmentText.length() == 3)
            this.segmentText = segmentText;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        if (!checkValue(value)) {
            throw new IllegalArgumentException("Invalid Value " + value);
        }
        this.value = value;
    }

    @Override
    public String getName() {
        return getName(Locale.getDefault().getLanguage());
    }

    @Override
    public String getDescription() {
        return getDescription(Locale.getDefault().getLanguage());
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public String getReadableValue() {
        String readableValue;
        // -1 shows as "P" only when personalizable is set. Otherwise it would read "-1%".
        readableValue = (personalizable && value == -1) ? "P" : value + "%";
        return readableValue;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getStep() {
        return step;
    }

    @Override
    public boolean isModified() {
        return value != defaultValue;
    }

    public boolean isPersonalizable() {
        return personalizable;
    }

    @Override
    public Setting clone() {
        // The constructor runs again on the already clamped min, max and corrected step, so they
        // pass unchanged. The copy's initialValue and defaultValue become the current value, and
        // the maps are shared.
        return new PercentSetting(names, descriptions, segmentText, code, min, max, value, step, personalizable, advanced);
    }

    @Override
    public void setCurrentValueAsDefault() {
        defaultValue = value;
    }

    @Override
    public String getSegmentText() {
        return segmentText;
    }

    @Override
    public String getName(String lang) {
        String name = names.get(lang);
        if (name == null)
            name = names.get("en");
        return name;
    }

    @Override
    public String getDescription(String lang) {
        String description = descriptions.get(lang);
        if (description == null)
            description = descriptions.get("en");
        return description;
    }

    @Override
    public Packet getPacket() {
        byte[] data = new byte[3];
        data[0] = code;
        // 50 encodes as {code, 0, 50}. -1 encodes as {code, 0xff, 0xff}, because each masked byte
        // of -1 is 255.
        data[1] = (byte) ((value >>> 8) & 0xff);
        data[2] = (byte) (value & 0xff);
        return new Packet(Packet.SET_PARAM, data);
    }

    @Override
    public SettingFragment generateFragment() {
        PercentSettingFragment psf = new PercentSettingFragment();
        psf.setSetting(this);
        return psf;
    }

    @Override
    public boolean checkValue(int value) {
        // With min 0, max 100 and step 5, the value 25 passes and 27 fails. -1 passes only when
        // personalizable is set.
        return (value >= min && value <= max && value % step == 0) || (value == -1 && personalizable);
    }

    @Override
    public void resetToDefault() {
        this.value = defaultValue;
    }

    @Override
    public void factoryReset() {
        this.value = initialValue;
    }

    @Override
    public boolean isNotVisible() {
        return false;
    }
}
