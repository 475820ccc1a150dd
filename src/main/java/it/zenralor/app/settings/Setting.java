/*
 * Defines the shared contract of the settings: localized name and description, an int value
 * validated by checkValue, default and initial values restored by resetToDefault and factoryReset,
 * a SET_PARAM packet, and an editing fragment.
 */
package it.zenralor.app.settings;

import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.fragments.SettingFragment;

public interface Setting {
    int getValue();

    void setValue(int value);

    String getName();

    String getDescription();

    String getName(String lang);

    String getDescription(String lang);

    boolean isAdvanced();

    byte getCode();

    String getReadableValue();

    int getDefaultValue();

    boolean isModified();

    Setting clone();

    void setCurrentValueAsDefault();

    String getSegmentText();

    Packet getPacket();

    SettingFragment generateFragment();

    boolean checkValue(int value);

    void resetToDefault();

    void factoryReset();

    boolean isNotVisible();
}
