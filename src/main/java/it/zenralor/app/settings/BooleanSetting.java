/*
 * Holds one on/off device parameter. The Simple XML framework loads it through the annotated
 * private constructor, which keeps the value only when it is 0 or 1. The value has three levels.
 * The edited value is checked by checkValue inside setValue. defaultValue is moved by
 * setCurrentValueAsDefault and restored by resetToDefault. initialValue is fixed at construction
 * and restored by factoryReset. getPacket turns the current value into a SET_PARAM packet, and
 * generateFragment hands this object to its editing fragment.
 */
package it.zenralor.app.settings;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.fragments.BoolSettingFragment;
import it.zenralor.app.settings.fragments.SettingFragment;

import java.util.HashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class BooleanSetting implements Setting {

    /**
     * Names are keyed by language code. getName falls back to the "en" entry when the requested
     * language is absent.
     */
    @ElementMap(attribute = true, name = "ns", entry = "n", key = "lang")
    private HashMap<String, String> names;

    @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang")
    private HashMap<String, String> descriptions;

    @Attribute(name = "cd")
    private byte code;

    @Attribute(name = "v")
    private int value;

    @Attribute(name = "adv")
    private boolean advanced;

    @Attribute(name = "seg")
    private String segmentText;

    private int initialValue;
    private int defaultValue;

    private BooleanSetting(@ElementMap(attribute = true, name = "ns", entry = "n", key = "lang") HashMap<String, String> names,
                           @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang") HashMap<String, String> descriptions,
                           @Attribute(name = "seg") String segmentText,
                           @Attribute(name = "cd") byte code,
                           @Attribute(name = "v") int value,
                           @Attribute(name = "adv") boolean advanced) {
        this.names = names;
        this.descriptions = descriptions;
        this.code = code;
        // Any value other than 0 or 1 leaves value, initialValue and defaultValue at the Java
        // default of 0, so v="5" loads as OFF.
        if (value == 0 || value == 1) {
            this.initialValue = value;
            this.defaultValue = value;
            this.value = value;
        }
        this.advanced = advanced;
        // segmentText stays null unless it is exactly three characters long. For example, "ab"
        // leaves it null.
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
        // Every non-zero value reads "ON", but checkValue lets setValue store only 0 or 1.
        readableValue = value == 0 ? "OFF" : "ON";
        return readableValue;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isModified() {
        // The comparison is against defaultValue, not initialValue. After setCurrentValueAsDefault
        // the setting reads as unmodified until the value changes again.
        if (value != defaultValue)
            return true;
        return false;
    }

    @Override
    public Setting clone() {
        // The current value goes through the constructor, so the copy's initialValue and
        // defaultValue both become this object's current value. The name and description maps are
        // handed over by reference, so both objects share them.
        return new BooleanSetting(names, descriptions, this.segmentText, code, value, advanced);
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
        // Returns null when neither the requested language nor "en" has an entry.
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
        // Packet data is the code, a zero high byte, then the value. Value 1 gives {code, 0, 1}.
        byte[] data = new byte[3];
        data[0] = code;
        data[1] = 0;
        data[2] = (byte) value;
        return new Packet(Packet.SET_PARAM, data);
    }

    @Override
    public SettingFragment generateFragment() {
        BoolSettingFragment bsf = new BoolSettingFragment();
        bsf.setSetting(this);
        return bsf;
    }

    @Override
    public boolean checkValue(int value) {
        return value == 0 || value == 1;
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }

    @Override
    public void factoryReset() {
        // initialValue is written only by the constructor, so this restores the loaded value even
        // after setCurrentValueAsDefault.
        value = initialValue;
    }

    @Override
    public boolean isNotVisible() {
        return false;
    }
}
