/*
 * Drives the settings screens end to end on Robolectric, using the connection helpers of
 * AppTestBase. It covers the base and advanced tabs, the editor for each setting type, sending and
 * receiving, discarding, factory reset per motor, and saving to and loading from files. Each test
 * opens the list through the unit menu. It then acts through the editors' views or directly on the
 * Setting objects that setting(code) reads from the application's ControlUnit, the same object the
 * screens show. Host.run waits a given number of milliseconds after an action, so posted work has
 * run before the assertions.
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.zenralor.app.activities.EditActivity;
import it.zenralor.app.activities.LoadFileActivity;
import it.zenralor.app.activities.MenuActivity;
import it.zenralor.app.activities.SaveFileActivity;
import it.zenralor.app.activities.SettingsActivity;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.settings.fragments.BoolSettingFragment;
import it.zenralor.app.settings.fragments.ChoiceSettingFragment;
import it.zenralor.app.settings.fragments.PercentSettingFragment;
import it.zenralor.app.settings.fragments.TimeSettingFragment;
import it.zenralor.app.views.ValuePicker;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import standin.Host;

/** Jobs 10 to 13: settings and their editors, send and receive, discard and reset, files. */
public class SettingsTest extends AppTestBase {

    /**
     * Connects to the unit at the address, taps the configuration button on its menu and waits for
     * the settings list.
     */
    static SettingsActivity openSettings(String address) {
        MenuActivity menu = connect(address);
        menu.findViewById(R.id.buttonConf).performClick();
        return awaitSettings();
    }

    static SettingsActivity awaitSettings() {
        SettingsActivity settings = awaitNext(SettingsActivity.class);
        // The list exists only once the fragment tagged "base" is attached, so waiting for both
        // keeps later lookups of settingList from returning null.
        assertTrue(runUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("base") != null
                && settings.findViewById(R.id.settingList) != null));
        return settings;
    }

    static String[] rows(SettingsActivity settings) {
        ListView list = (ListView) settings.findViewById(R.id.settingList);
        // Builds every row from the adapter without a recycled view, so it covers all items
        // whether laid out or not and reads the adapter's data, not the screen.
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = text(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** The row that the list has laid out at index i, as the user sees it. */
    static String shown(SettingsActivity settings, int i) {
        // getChildAt counts from the first laid-out row, so i matches the adapter index only while
        // the list is scrolled to the top.
        return text(((ListView) settings.findViewById(R.id.settingList)).getChildAt(i));
    }

    private static String text(android.view.View row) {
        // Joins a row's name and readable value with "=", as in "Pause time=45s".
        return ((TextView) row.findViewById(R.id.text1)).getText() + "=" + ((TextView) row.findViewById(R.id.text2)).getText();
    }

    static void showAdvanced(SettingsActivity settings, boolean advanced) {
        // Tab 0 is base and tab 1 advanced; the wait lets the list refill after the switch.
        settings.getSupportActionBar().selectTab(settings.getSupportActionBar().getTabAt(advanced ? 1 : 0));
        Host.run(100);
    }

    /** Taps a row; the editor opens in EditActivity and its fragment is returned. */
    static Fragment edit(SettingsActivity settings, int row) {
        ListView list = (ListView) settings.findViewById(R.id.settingList);
        // On a narrow screen the tap starts EditActivity, and the editor is the fragment in its
        // settingsContainer.
        list.performItemClick(null, row, 0);
        EditActivity edit = awaitNext(EditActivity.class);
        return edit.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Leaves the editor with Back, as a user does, back to the list. */
    static void back(Fragment editor) {
        editor.getActivity().onBackPressed();
        Host.run(50);
    }

    static Setting setting(int code) {
        // Reads straight from the application's ControlUnit, so a test sees what an editor wrote
        // without going through the list.
        return BluetoothApplication.getInstance().getControlUnit().getSettingWithCode((byte) code);
    }

    @Test
    public void tabsListBaseAndAdvancedAndEachSettingOpensItsEditor() {
        SettingsActivity settings = openSettings(WG24);
        assertEquals("WG24", settings.getTitle().toString());
        // The base tab lists its four settings in definition order, each with its readable value.
        assertArrayEquals(new String[] {"Automatic closing=ON", "Pause time=45s", "Motor force=70%", "Photocell mode=2 - Closing only"},
                rows(settings));

        BoolSettingFragment bool = (BoolSettingFragment) edit(settings, 0);
        ToggleButton toggle = (ToggleButton) bool.getView().findViewById(R.id.switcher);
        // The toggle opens on the current ON, and one click writes 0 into the setting at once.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(0, setting(0).getValue());
        back(bool);

        TimeSettingFragment time = (TimeSettingFragment) edit(settings, 1);
        // The group of special-value buttons is hidden for an ordinary time setting.
        assertEquals(View_GONE, time.getView().findViewById(R.id.rgpUra).getVisibility());
        ValuePicker picker = (ValuePicker) time.getView().findViewById(R.id.valuePicker1);
        // Child 2 of the picker is the plus button and child 1 its text; one click steps 45 to 46,
        // and both the setting and the text follow.
        picker.getChildAt(2).performClick();
        assertEquals(46, setting(1).getValue());
        assertEquals("46s", ((TextView) picker.getChildAt(1)).getText().toString());
        back(time);
        // Back on the list, row 1 shows 46s, so the list refreshes when the editor closes.
        assertEquals("Pause time=46s", shown(settings, 1));

        PercentSettingFragment percent = (PercentSettingFragment) edit(settings, 2);
        ((SeekBar) percent.getView().findViewById(R.id.valueBar)).setProgress(2);
        // Progress 2 on the bar gives the value 20.
        assertEquals(20, setting(2).getValue());
        ((CheckBox) percent.getView().findViewById(R.id.persCheck)).setChecked(true);
        // Ticking the personal box makes the value personal, shown as P.
        assertEquals("P", setting(2).getReadableValue());
        back(percent);

        ChoiceSettingFragment choice = (ChoiceSettingFragment) edit(settings, 3);
        RadioGroup options = (RadioGroup) choice.getView().findViewById(R.id.choiceContainer);
        // The radio buttons follow the options in order, so child 2 is option 3, and child 1
        // starts checked for the current value 2.
        assertEquals("3 - Off", ((RadioButton) options.getChildAt(2)).getText().toString());
        assertTrue(((RadioButton) options.getChildAt(1)).isChecked());
        options.getChildAt(2).performClick();
        assertEquals(3, setting(3).getValue());
        back(choice);

        showAdvanced(settings, true);
        // The advanced tab lists the other four settings.
        assertArrayEquals(new String[] {"Working time=30s", "Slowdown=20%", "Wing delay=3s", "Pre-flashing=OFF"}, rows(settings));
        TimeSettingFragment ura = (TimeSettingFragment) edit(settings, 0);
        // The working time takes special values, so its button group shows.
        assertEquals(View_VISIBLE, ura.getView().findViewById(R.id.rgpUra).getVisibility());
        ura.getView().findViewById(R.id.rbtUraHSR).performClick();
        assertEquals("HSr", setting(4).getReadableValue());
        // With a special value chosen the picker is disabled, as there is no number to step.
        assertFalse(ura.getView().findViewById(R.id.valuePicker1).isEnabled());
        ura.getView().findViewById(R.id.rbtUraSSR).performClick();
        assertEquals("SSr", setting(4).getReadableValue());
        ura.getView().findViewById(R.id.rbtUraValue).performClick();
        // Choosing the value button brings back the number held before the special values, 30, and
        // enables the picker again.
        assertEquals(30, setting(4).getValue());
        assertTrue(ura.getView().findViewById(R.id.valuePicker1).isEnabled());

        // holding + repeats the step until the gesture ends, here taken over by a parent
        android.view.View plus = ((ValuePicker) ura.getView().findViewById(R.id.valuePicker1)).getChildAt(2);
        plus.performLongClick();
        Host.run(300);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        int held = setting(4).getValue();
        // Above 31 means the step repeated beyond a single step from 30.
        assertTrue(String.valueOf(held), held > 31);
        Host.run(500);
        // Half a second later the value has not moved, so the cancel stopped the repeat.
        assertEquals(held, setting(4).getValue());

        // turned to a wide screen with the editor open: the list comes back with the side pane
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        Host.recreate(settings);
        Host.recreate(ura.getActivity());
        Host.run(300);
        SettingsActivity wide = (SettingsActivity) Host.onTop();
        assertNotSame(settings, wide);
        // The recreated list is a new SettingsActivity on top, and its first row still shows the
        // held value, so the edit outlived both recreations.
        assertEquals("Working time=" + held + "s", shown(wide, 0));
    }

    /**
     * Short names for the visibility constants used by the asserts above.
     */
    private static final int View_GONE = android.view.View.GONE;
    private static final int View_VISIBLE = android.view.View.VISIBLE;

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void wideScreenEditsInTheSidePane() {
        SettingsActivity settings = openSettings(SL400);
        ListView list = (ListView) settings.findViewById(R.id.settingList);
        // Row 3 is the sliding unit's choice setting.
        list.performItemClick(null, 3, 0);
        Host.run(100);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer) instanceof ChoiceSettingFragment);
        // On a wide screen the editor fills settingsContainer of the list's own activity, and no
        // new activity starts.
        assertNull(Host.next());
    }

    @Test
    public void changedSettingsAreSentAndTheUnitsOnesReceived() {
        SettingsActivity settings = openSettings(WG24);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // With nothing modified, save sends nothing and only shows a toast.
        assertEquals("No changes", lastToast());

        setting(1).setValue(60);
        setting(4).setValue(-2);
        // Two settings are modified, the second at the special value -2.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        answer(settings, "send", true);
        // turned while sending: the dialog carries on with the same send
        settings = Host.recreate(settings);
        assertTrue(runUntil(() -> "Settings sent".equals(lastToast())));
        // One SET_PARAM packet reaches the unit for each modified setting, two here, and -2
        // arrives unchanged.
        assertEquals(2, unit(WG24).received(Packet.SET_PARAM));
        assertEquals(60, unit(WG24).value(1));
        assertEquals(-2, unit(WG24).value(4));
        // A sent setting counts as unmodified afterwards.
        assertFalse(setting(1).isModified());

        setting(1).setValue(10);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_load));
        answer(settings, "receive", true);
        assertTrue(runUntil(() -> "Settings loaded".equals(lastToast())));
        // Receiving replaces the local 10 with the unit's 60, sent above, and clears the modified
        // flag.
        assertEquals(60, setting(1).getValue());
        assertFalse(setting(1).isModified());
        // The list row follows the received value.
        assertEquals("Pause time=60s", rows(settings)[1]);
    }

    @Test
    public void discardPutsBackChangesAndFactoryResetFollowsTheMotor() {
        SettingsActivity settings = openSettings(WG24);
        setting(1).setValue(99);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.item_delete));
        answer(settings, "delete", true);
        // Confirmed discard puts back the value held before the change, 45.
        assertEquals(45, setting(1).getValue());

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_defaults));
        Fragment prompt = dialogShown(settings, "restore");
        // The prompt lists the motor numbers, with 0 for Custom.
        assertEquals("Motor:\n0: Custom\n1: ZR-200\n2: ZR-400",
                ((TextView) prompt.getView().findViewById(R.id.txtMotorSelection)).getText().toString());
        ((EditText) prompt.getView().findViewById(R.id.edtValue)).setText("2");
        answer(settings, "restore", true);
        // Motor 2 sets each setting to that motor's value: 80, 40, 30 and 1 for codes 2, 4, 1 and
        // 3.
        assertEquals(80, setting(2).getValue());
        assertEquals(40, setting(4).getValue());
        assertEquals(30, setting(1).getValue());
        assertEquals(1, setting(3).getValue());

        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_defaults));
        ((EditText) dialogShown(settings, "restore").getView().findViewById(R.id.edtValue)).setText("3");
        answer(settings, "restore", true);
        // Motor 3 is past the listed numbers, so the reset is refused with a toast.
        assertEquals("Invalid motor number", lastToast());
    }

    @Test
    public void factoryResetWithoutMotorsRestoresTheDefinition() {
        SettingsActivity settings = openSettings(SL400);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_defaults));
        // This unit has no motor types, so the motor field is hidden and the reset needs no
        // number.
        assertEquals(android.view.View.GONE, dialogShown(settings, "restore").getView().findViewById(R.id.edtValue).getVisibility());
        answer(settings, "restore", true);
        assertEquals(0, setting(3).getValue());
        // Code 3 returns to its definition value 0, which counts as a change still to be sent.
        assertTrue(setting(3).isModified());
    }

    @Test
    public void settingsAreSavedToANamedFileAndLoadedBack() {
        SettingsActivity settings = openSettings(WG24);
        setting(1).setValue(33);
        saveAs(settings, "garage 2");
        // The file lands under external storage in a folder named after the unit, as the typed
        // name plus .xml, with the space kept.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Zenralor/saves/WG24/garage 2.xml").isFile());

        setting(1).setValue(12);
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_loadfile));
        LoadFileActivity load = awaitNext(LoadFileActivity.class);
        ListView saved = (ListView) load.findViewById(R.id.listFiles);
        assertTrue(runUntil(() -> saved.getAdapter() != null));
        // The load list shows the saved name without .xml.
        assertEquals("garage 2", ((TextView) saved.getAdapter().getView(0, null, saved)).getText().toString());
        saved.performItemClick(null, 0, 0);
        // Loading asks before it overwrites the current values.
        answer(load, "overwrite", true);
        assertTrue(runUntil(load::isFinishing));
        // The wait lets the settings screen resume after the load screen finishes.
        Host.run(50);
        assertEquals("Settings loaded", lastToast());
        assertEquals(33, setting(1).getValue());
        // The row on the settings screen shows the loaded 33.
        assertEquals("Pause time=33s", shown(settings, 1));
    }

    /** Settings menu > save to file > new file > name > OK. */
    static void saveAs(SettingsActivity settings, String name) {
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_savefile));
        SaveFileActivity save = awaitNext(SaveFileActivity.class);
        ListView files = (ListView) save.findViewById(R.id.listView1);
        assertTrue(runUntil(() -> files.getAdapter() != null));
        // Row 0 is the entry for a new file, so tapping it leads to the name field.
        assertEquals("New file…", ((TextView) files.getAdapter().getView(0, null, files)).getText().toString());
        files.performItemClick(null, 0, 0);
        ((EditText) save.findViewById(R.id.editFileName)).setText(name);
        save.findViewById(R.id.buttonOk).performClick();
        // The save screen finishes once the file is written and the toast is shown.
        assertTrue(runUntil(save::isFinishing));
        assertEquals("File saved", lastToast());
    }
}
