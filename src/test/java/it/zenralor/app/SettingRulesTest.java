/*
 * Checks the unit definitions read from the XML assets and the rules each setting type keeps,
 * without starting any activity. Definitions are read from the asset files with SimpleXML's
 * Persister. Single settings are parsed from short XML strings built in place, so each test sets
 * exactly the attributes it needs. Each test then traces values through checkValue, setValue,
 * getReadableValue and getPacket. The packet data is the setting code followed by the value as a
 * high and a low byte.
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import it.zenralor.app.settings.BooleanSetting;
import it.zenralor.app.settings.ChoiceSetting;
import it.zenralor.app.settings.PercentSetting;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.settings.TimeSetting;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The rules of the unit definitions and of each setting type: values, readable values, packets. */
public class SettingRulesTest {

    /**
     * Reads a definition from src/main/assets/xml by a path relative to the working directory, so
     * the tests must run from the module root or the file is not found.
     */
    static ControlUnit definition(String file) throws Exception {
        return new Persister().read(ControlUnit.class, new File("src/main/assets/xml/" + file));
    }

    /**
     * Wraps the given attributes in an element with one English name and one English description,
     * so a setting type can be parsed from its attributes alone; a new Persister per call keeps no
     * state between tests.
     */
    static <T> T setting(Class<T> type, String attrs) throws Exception {
        return new Persister().read(type, "<s " + attrs + "><ns><n lang=\"en\">N</n></ns><ds><d lang=\"en\">D</d></ds></s>");
    }

    /**
     * Fixes code 1, range 0 to 120 and step 1, so only the unit text, the segment text and the
     * value vary between calls.
     */
    static TimeSetting time(String unit, String seg, int value) throws Exception {
        return setting(TimeSetting.class, "cd='1' adv='false' min='0' max='120' step='1' v='" + value + "' un='" + unit + "' seg='" + seg + "'");
    }

    @Test
    public void definitionNamesStatesAndErrorsAndSplitsItsSettings() throws Exception {
        ControlUnit wing = definition("wg24.xml");
        assertEquals("WG24", wing.getName());
        assertEquals(258, wing.getCode());
        assertEquals(ControlUnit.TYPE_WING_GATE, wing.getType());
        assertEquals("Closed", wing.getStatusName(3));
        assertEquals("Alarm", wing.getStatusName(6));
        assertNull(wing.getStatusName(9));
        // 9 sets bits 0 and 3, which the definition names "Photocell obstructed" and "Low
        // battery", listed in bit order.
        assertEquals(Arrays.asList("Photocell obstructed", "Low battery"), wing.getErrors((byte) 9));
        // 0x89 is 9 with bit 7 added, and the list is the same, so bit 7 names no error.
        assertEquals(Arrays.asList("Photocell obstructed", "Low battery"), wing.getErrors((byte) 0x89));
        // 18 sets bits 1 and 4; the string joins their names with a newline, and 0 gives the empty
        // string.
        assertEquals("Motor overload\nLimit switch fault", wing.getErrorsString((byte) 18));
        assertEquals("", wing.getErrorsString((byte) 0));
        // false gives the base tab and true the advanced one, and the first entry of each carries
        // the matching flag.
        assertEquals(4, wing.getSettingList(false).size());
        assertFalse(wing.getSettingList(false).get(0).isAdvanced());
        assertTrue(wing.getSettingList(true).get(0).isAdvanced());
        assertEquals("Working time", wing.getSettingWithCode((byte) 4).getName());
        assertNull(wing.getSettingWithCode((byte) 8));
        // For motor 1, code 2 has the value 60, while -1 comes back for a code with no value for
        // that motor.
        assertEquals(60, wing.getSettingWithCodeAndMotor((byte) 2, 1));
        assertEquals(-1, wing.getSettingWithCodeAndMotor((byte) 1, 1));
        ControlUnit sliding = definition("sl400.xml");
        assertEquals(ControlUnit.TYPE_SLIDING_GATE, sliding.getType());
        // A sliding unit has no motor types, so even motor 0 gives -1.
        assertEquals(0, sliding.getMotorTypes());
        assertEquals(-1, sliding.getSettingWithCodeAndMotor((byte) 1, 0));
    }

    @Test
    public void hiddenSettingsAreInNeitherTab() throws Exception {
        // notVisible='1' hides the setting; time() leaves the attribute out, which reads as
        // visible.
        TimeSetting hidden = setting(TimeSetting.class,
                "cd='0' adv='false' min='0' max='9' step='1' v='1' un='s' seg='HId' notVisible='1'");
        assertTrue(hidden.isNotVisible());
        assertFalse(time("s", "PAU", 1).isNotVisible());
        // Starts from a unit with no settings, so the hidden one is the only entry.
        ControlUnit cu = new ControlUnit("T", 1, 0, null, null, 0, null, null);
        // getSettingList() with no argument is the full list behind both tabs; adding to it shows
        // the hidden setting is filtered when a tab is asked for.
        cu.getSettingList().add(hidden);
        assertTrue(cu.getSettingList(false).isEmpty());
        assertTrue(cu.getSettingList(true).isEmpty());
    }

    @Test
    public void booleanSettingTakesZeroOrOneAndTracksItsDefaults() throws Exception {
        // Code 0 of the wing definition is the boolean setting, whose definition value is 1, shown
        // as ON.
        Setting b = definition("wg24.xml").getSettingWithCode((byte) 0);
        assertTrue(b instanceof BooleanSetting);
        assertTrue(b.checkValue(0) && b.checkValue(1));
        assertFalse(b.checkValue(2));
        // setValue refuses the same values as checkValue, by throwing IllegalArgumentException.
        try {
            b.setValue(2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("ON", b.getReadableValue());
        b.setValue(0);
        assertEquals("OFF", b.getReadableValue());
        assertTrue(b.isModified());
        // Code 0, then the value 0 as high and low byte.
        assertArrayEquals(new byte[] {0, 0, 0}, b.getPacket().getData());
        // The current 0 becomes the default, so resetToDefault below returns to 0, while
        // factoryReset returns to the definition value 1.
        b.setCurrentValueAsDefault();
        assertFalse(b.isModified());
        b.setValue(1);
        b.resetToDefault();
        assertEquals(0, b.getValue());
        b.factoryReset();
        assertEquals(1, b.getValue());
        assertEquals(1, b.clone().getValue());
    }

    @Test
    public void choiceSettingTakesItsOptionsFromStart() throws Exception {
        // This choice numbers its options from 1: values 1 to 3 pass, 0 and 4 do not.
        ChoiceSetting c = (ChoiceSetting) definition("wg24.xml").getSettingWithCode((byte) 3);
        assertFalse(c.checkValue(0));
        assertTrue(c.checkValue(1) && c.checkValue(3));
        assertFalse(c.checkValue(4));
        c.setValue(2);
        // The readable value is the number, a dash and the option text.
        assertEquals("2 - Closing only", c.getReadableValue());
        // getOption counts from 0, so index 2 is the third option "Off" and index 3, past the end,
        // gives null.
        assertEquals("Off", c.getOption(2));
        assertNull(c.getOption(3));
        assertArrayEquals(new byte[] {3, 0, 2}, c.getPacket().getData());
        // Code 3 of the sliding unit numbers its two options from 0, so 0 passes and 2 does not.
        ChoiceSetting fromZero = (ChoiceSetting) definition("sl400.xml").getSettingWithCode((byte) 3);
        assertTrue(fromZero.checkValue(0));
        assertFalse(fromZero.checkValue(2));
    }

    @Test
    public void percentSettingStepsWithinItsRangeAndMayBePersonal() throws Exception {
        PercentSetting p = (PercentSetting) definition("wg24.xml").getSettingWithCode((byte) 2);
        // Values must lie in 10 to 100 and on the step grid: 35 passes, while 5, 105 and 37 do
        // not.
        assertTrue(p.checkValue(10) && p.checkValue(100) && p.checkValue(35));
        assertFalse(p.checkValue(5) || p.checkValue(105) || p.checkValue(37));
        // -1 is the personal value, taken only where the setting allows it; code 5 below refuses
        // it.
        assertTrue(p.checkValue(-1));
        assertEquals("70%", p.getReadableValue());
        p.setValue(-1);
        assertEquals("P", p.getReadableValue());
        // -1 goes out as 0xFF 0xFF, the two low bytes of its two's complement.
        assertArrayEquals(new byte[] {2, (byte) 0xFF, (byte) 0xFF}, p.getPacket().getData());
        PercentSetting fixed = (PercentSetting) definition("wg24.xml").getSettingWithCode((byte) 5);
        assertFalse(fixed.checkValue(-1));
        // Parsing clamps these attributes: min -10 becomes 0, max 150 becomes 100 and step 3
        // becomes 1, while the value 50 is kept.
        PercentSetting clamped = setting(PercentSetting.class, "cd='9' min='-10' max='150' step='3' v='50' per='false' adv='false' seg='CLA'");
        assertEquals(0, clamped.getMin());
        assertEquals(100, clamped.getMax());
        assertEquals(1, clamped.getStep());
        assertEquals(50, clamped.getValue());
    }

    @Test
    public void timeSettingShowsItsUnitAndUrATakesItsSpecialValues() throws Exception {
        // Code 4, the working time, takes the special values -1 and -2 besides its range.
        TimeSetting ura = (TimeSetting) definition("wg24.xml").getSettingWithCode((byte) 4);
        assertEquals("30s", ura.getReadableValue());
        assertTrue(ura.checkValue(-1) && ura.checkValue(-2));
        // -3 is not special, 4 lies below the range and 91 above it.
        assertFalse(ura.checkValue(-3) || ura.checkValue(4) || ura.checkValue(91));
        ura.setValue(-1);
        assertEquals("HSr", ura.getReadableValue());
        ura.setValue(-2);
        assertEquals("SSr", ura.getReadableValue());
        // -2 goes out as 0xFF 0xFE.
        assertArrayEquals(new byte[] {4, (byte) 0xFF, (byte) 0xFE}, ura.getPacket().getData());
        assertFalse(time("s", "PAU", 5).checkValue(-1));

        // The unit text sets the display: "s" appends s, "x10s" multiplies by ten (3 gives 30s),
        // "00ms" gives 500ms for 5 but 0ms for 0, and "x" shows the bare number.
        assertEquals("0s", time("s", "PAU", 0).getReadableValue());
        assertEquals("30s", time("x10s", "PAU", 3).getReadableValue());
        assertEquals("500ms", time("00ms", "PAU", 5).getReadableValue());
        assertEquals("0ms", time("00ms", "PAU", 0).getReadableValue());
        assertEquals("7", time("x", "PAU", 7).getReadableValue());
        // The default 3 is off the grid of step 5 from 0, and the parsed value comes out as 0;
        // checkValue likewise refuses 3 and takes 5.
        TimeSetting stepped = setting(TimeSetting.class, "cd='1' adv='false' min='0' max='10' step='5' v='3' un='s' seg='STP'");
        assertEquals(0, stepped.getValue());
        assertFalse(stepped.checkValue(3));
        assertTrue(stepped.checkValue(5));
    }
}
