/*
 * Holds a device parameter chosen from a list whose numeric values run from start to start + size
 * - 1. The Simple XML framework loads it through the annotated constructor. Option texts are
 * stored per language in Options lists indexed from 0, so a value maps to text position value -
 * start. setValue goes through checkValue. resetToDefault restores defaultValue and factoryReset
 * restores initialValue. getPacket sends the value as two big-endian bytes after the code in a
 * SET_PARAM packet.
 */
package it.zenralor.app.settings;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.fragments.ChoiceSettingFragment;
import it.zenralor.app.settings.fragments.SettingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class ChoiceSetting implements Setting {
    @ElementMap(attribute = true, name = "ns", entry = "n", key = "lang")
    private HashMap<String, String> names;
    @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang")
    private HashMap<String, String> descriptions;
    @Attribute(name = "cd")
    private byte code;
    @Attribute(name = "adv")
    private boolean advanced;
    @Attribute(name = "v")
    private int value;
    /**
     * start is the value of the first option, and size is how many consecutive values are allowed.
     */
    @Attribute(name = "st")
    private int start;
    @Attribute(name = "sz")
    private int size;
    @Attribute(name = "seg")
    private String segmentText;
    /**
     * Option lists are keyed by language code. Each entry holds an Options object whose inline
     * "text" elements form the list.
     */
    @ElementMap(attribute = true, name = "os", entry = "o", key = "lang")
    private HashMap<String, Options> options;

    private int initialValue;
    private int defaultValue;

    private ChoiceSetting(@ElementMap(attribute = true, name = "ns", entry = "n", key = "lang") HashMap<String, String> names,
                          @ElementMap(attribute = true, name = "ds", entry = "d", key = "lang") HashMap<String, String> descriptions,
                          @ElementMap(attribute = true, name = "os", entry = "o", key = "lang") HashMap<String, Options> options,
                          @Attribute(name = "seg") String segmentText,
                          @Attribute(name = "cd") byte code,
                          @Attribute(name = "adv") boolean advanced,
                          @Attribute(name = "st") int start,
                          @Attribute(name = "sz") int size,
                          @Attribute(name = "v") int value) {
        this.names = names;
        this.descriptions = descriptions;
        this.code = code;
        this.advanced = advanced;
        this.start = start;
        this.size = size;
        this.options = options;
        if (value >= start && value < (getSize() + start)) {
            this.initialValue = value;
            this.defaultValue = value;
            this.value = value;
        }
        // segmentText is kept only when it has exactly three characters and is null otherwise.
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
            throw new IllegalArgumentException();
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
        // The lookup falls back to "en". If neither language exists, opt is null and the getText
        // call below throws NullPointerException.
        Options opt = options.get(Locale.getDefault().getLanguage());
        if (opt == null) {
            opt = options.get("en");
        }
        // With start 1 and value 2 the index is 1, the second text, giving "2 - " followed by that
        // text. A list shorter than size makes ArrayList.get throw IndexOutOfBoundsException.
        String text = opt.getText(value - start);
        return value + " - " + text;
    }

    @Override
    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * position is a 0-based list index, not a setting value. It is bounded by the chosen
     * language's list length rather than by size, and returns null outside that range.
     */
    public String getOption(int position) {
        Options opt = options.get(Locale.getDefault().getLanguage());
        if (opt == null) {
            opt = options.get("en");
        }
        int maxOptions = opt.getLength();
        if (position < 0 || position >= maxOptions)
            return null;
        return opt.getText(position);
    }

    public int getStart() {
        return start;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean isModified() {
        if (value != defaultValue)
            return true;
        return false;
    }

    @Override
    public Setting clone() {
        // The copy's initialValue and defaultValue become this object's current value. The maps
        // are shared by reference.
        return new ChoiceSetting(names, descriptions, options, segmentText, code, advanced, start, size, value);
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
        // The value is split into high byte then low byte; 258 gives {code, 1, 2}. Only the low 16
        // bits reach the packet.
        data[1] = (byte) ((value >>> 8) & 0xff);
        data[2] = (byte) (value & 0xff);
        return new Packet(Packet.SET_PARAM, data);
    }

    @Override
    public SettingFragment generateFragment() {
        ChoiceSettingFragment csf = new ChoiceSettingFragment();
        csf.setSetting(this);
        return csf;
    }

    @Override
    public boolean checkValue(int value) {
        // The upper bound is exclusive. With start 1 and size 3, the values 1, 2 and 3 pass and 4
        // fails.
        return value >= start && value < (start + getSize());
    }

    @Override
    public void resetToDefault() {
        value = defaultValue;
    }

    @Override
    public void factoryReset() {
        value = initialValue;
    }

    @Override
    public boolean isNotVisible() {
        return false;
    }

    /**
     * Options has no annotated constructor, so the framework builds it with the empty constructor
     * and fills texts from the inline "text" elements.
     */
    private static class Options {
        @ElementList(inline = true, entry = "text")
        private ArrayList<String> texts;

        private Options() {
        }

        private String getText(int position) {
            return texts.get(position);
        }

        public int getLength() {
            return texts.size();
        }
    }
}
