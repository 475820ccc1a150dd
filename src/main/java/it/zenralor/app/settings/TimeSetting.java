/*
 * Holds a numeric parameter limited to min..max in multiples of step. Its unit string tells
 * getReadableValue how to format the value, either as a plain suffix or as an "x" multiplier with
 * an optional suffix. There are two annotated constructors, one without and one with the optional
 * notVisible attribute that isNotVisible reports. Both correct step and value the same way and fix
 * initialValue and defaultValue. When segmentText is "UrA", checkValue also admits -1 and -2,
 * which display as "HSr" and "SSr".
 */
package it.zenralor.app.settings;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.fragments.SettingFragment;
import it.zenralor.app.settings.fragments.TimeSettingFragment;

import java.util.HashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class TimeSetting implements Setting {
    /**
     * These unit strings are compared against unit in getReadableValue. UNIT_MULTIPLIER marks a
     * unit such as "x10", where the digits after the x scale the displayed value.
     */
    private static final String UNIT_SECONDS = "s";
    private static final String UNIT_MINUTES = "m";
    private static final String UNIT_MULTIPLIER = "x";
    private static final String UNIT_MSECONDS = "ms";
    private static final String UNIT_HMSECONDS = "00ms";
    private static final String UNIT_TMSECONDS = "0ms";
    @ElementMap(attribute = true, name = "ns", entry = "n", key = "lang")
    private HashMap<String, String> names;
    @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang")
    private HashMap<String, String> descriptions;
    @Attribute(name = "cd")
    private byte code;
    @Attribute(name = "adv")
    private boolean advanced;
    @Attribute(name = "min")
    private int min;
    @Attribute(name = "max")
    private int max;
    @Attribute(name = "step")
    private int step;
    @Attribute(name = "v")
    private int value;
    @Attribute(name = "un")
    private String unit;
    @Attribute(name = "seg")
    private String segmentText;
    /**
     * notVisible is optional and stays 0 when absent. It has no explicit name, so the framework
     * uses the field name, which matches the second constructor's "notVisible" parameter. Any
     * non-zero value makes isNotVisible true.
     */
    @Attribute(required = false)
    private int notVisible;


    private int initialValue;
    private int defaultValue;

    /**
     * This constructor always sets notVisible to 0.
     */
    private TimeSetting(@ElementMap(attribute = true, name = "ns", entry = "n", key = "lang") HashMap<String, String> names,
                        @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang") HashMap<String, String> descriptions,
                        @Attribute(name = "seg") String segmentText,
                        @Attribute(name = "cd") byte code,
                        @Attribute(name = "adv") boolean advanced,
                        @Attribute(name = "min") int min,
                        @Attribute(name = "max") int max,
                        @Attribute(name = "v") int value,
                        @Attribute(name = "step") int step,
                        @Attribute(name = "un") String unit) {
        this.names = names;
        this.descriptions = descriptions;
        this.code = code;
        this.advanced = advanced;
        this.min = min;
        this.max = max;
        // The divisibility test uses the unclamped bounds. A step of 0 throws ArithmeticException.
        // For example, min 0, max 10 and step 3 gives a step of 1.
        if ((max - min) % step == 0) {
            this.step = step;
        } else {
            // The parameter is reassigned too, so the value check below uses the corrected step.
            // With a step of 1, every value passes.
            step = 1;
            this.step = 1;
        }
        // The test is value % step, not (value - min) % step, and there is no range check. With
        // min 1, max 11, step 5 and v=6, 6 % 5 is 1, so the value becomes min, which is 1.
        if (value % step == 0) {
            this.value = value;
        } else {
            this.value = min;
        }
        this.initialValue = this.value;
        this.defaultValue = this.initialValue;
        this.unit = unit;
        if (segmentText != null && segmentText.length() == 3)
            this.segmentText = segmentText;
        // segmentText is kept only when it has exactly three characters.
        this.notVisible = 0;
    }

    /**
     * This constructor is identical to the one above except that notVisible comes from the
     * attribute. clone uses this one so the flag carries over.
     */
    private TimeSetting(@ElementMap(attribute = true, name = "ns", entry = "n", key = "lang") HashMap<String, String> names,
                        @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang") HashMap<String, String> descriptions,
                        @Attribute(name = "seg") String segmentText,
                        @Attribute(name = "cd") byte code,
                        @Attribute(name = "adv") boolean advanced,
                        @Attribute(name = "min") int min,
                        @Attribute(name = "max") int max,
                        @Attribute(name = "v") int value,
                        @Attribute(name = "step") int step,
                        @Attribute(name = "un") String unit,
                        @Attribute(name = "notVisible", required = false) int notVisible) {
        this.names = names;
        this.descriptions = descriptions;
        this.code = code;
        this.advanced = advanced;
        this.min = min;
        this.max = max;
        if ((max - min) % step == 0) {
            this.step = step;
        } else {
            step = 1;
            this.step = 1;
        }
        if (value % step == 0) {
            this.value = value;
        } else {
            this.value = min;
        }
        this.initialValue = this.value;
        this.defaultValue = this.initialValue;
        this.unit = unit;
        if (segmentText != null && segmentText.length() == 3)
            this.segmentText = segmentText;
        this.notVisible = notVisible;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int getValue() {
        return value;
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
        String temp = "" + value;
        // Positive values, and any value in minutes or seconds, take the unit formatting. Zero or
        // negative values in other units fall to the later branches.
        if ((value > 0 || unit.equals(UNIT_MINUTES) || unit.equals(UNIT_SECONDS))) {
            if (unit.contains(UNIT_MULTIPLIER)) {
                int xIndex, endNumberIndex;
                // The scan runs over the digits after the first 'x'. Unit "x10ms" with value 3
                // gives xIndex 0, endNumberIndex 3 and multiplier 10, so the result is "30" plus
                // the trailing "ms", which is "30ms". With no digits after the x, temp stays the
                // bare value and no suffix is added.
                xIndex = unit.indexOf(UNIT_MULTIPLIER);
                for (endNumberIndex = xIndex + 1; endNumberIndex < unit.length() && unit.charAt(endNumberIndex) >= '0' && unit.charAt(endNumberIndex) <= '9'; endNumberIndex++)
                    ;
                if (endNumberIndex - xIndex > 1) {
                    int valueMultiplied = Integer.parseInt(unit.substring(xIndex + 1, endNumberIndex));
                    valueMultiplied = valueMultiplied * value;
                    temp = "" + valueMultiplied;
                    if (endNumberIndex < unit.length())
                        temp += unit.substring(endNumberIndex);
                }
            } else {
                temp += unit;
            }
        } else if (value < 0 && "UrA".equals(segmentText)) {
            if (value == -1) {
                temp = "HSr";
            } else {
                temp = "SSr";
            }
        } else if ((value == 0 && (unit.equals(UNIT_HMSECONDS) || unit.equals(UNIT_TMSECONDS))) || unit.contains(UNIT_MSECONDS)) {
            temp += UNIT_MSECONDS;
        }
        return temp;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isModified() {
        if (value != defaultValue)
            return true;
        return false;
    }

    @Override
    public Setting clone() {
        // This uses the constructor that takes notVisible, so the copy keeps visibility. Its
        // initialValue and defaultValue become the current value.
        return new TimeSetting(names, descriptions, segmentText, code, advanced, min, max, value, step, unit, notVisible);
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
        // The value is split into high byte then low byte; -2 encodes as {code, 0xff, 0xfe}.
        data[1] = (byte) ((value >>> 8) & 0xff);
        data[2] = (byte) (value & 0xff);
        return new Packet(Packet.SET_PARAM, data);
    }

    @Override
    public SettingFragment generateFragment() {
        TimeSettingFragment tsf = new TimeSettingFragment();
        tsf.setSetting(this);
        return tsf;
    }

    @Override
    public boolean checkValue(int value) {
        if ("UrA".equals(segmentText)) {
            // -1 and -2 are accepted only in the "UrA" segment, in addition to the usual range and
            // step test.
            return ((value >= min && value <= max && value % step == 0) || value == -1 || value == -2);
        }
        return value >= min && value <= max && value % step == 0;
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
        // Any non-zero notVisible hides the setting. The other setting classes always return
        // false.
        return notVisible != 0;
    }
}
