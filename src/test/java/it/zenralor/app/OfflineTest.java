/*
 * Opens the offline unit list from the start screen and checks editing, saving and the exit prompt
 * in SettingsActivity. It also checks how the bundled unit definitions are copied to app storage,
 * indexed, and replaced by files dropped in the updates folder. openOfflineList waits for the list
 * to show two units, and pick taps a unit by name and waits for its settings screen.
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import it.zenralor.app.activities.ListCUActivity;
import it.zenralor.app.activities.SettingsActivity;
import it.zenralor.app.settings.fragments.PercentSettingFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Jobs 14 and 16: offline editing, and the unit definitions with their updates. */
public class OfflineTest extends AppTestBase {

    static ListCUActivity openOfflineList() {
        // The offline button is found as the second child of the view that holds the connect
        // button.
        ViewGroup buttons = (ViewGroup) startAppPastHelp().findViewById(R.id.connect).getParent();
        buttons.getChildAt(1).performClick();
        ListCUActivity list = awaitNext(ListCUActivity.class);
        ListView units = (ListView) list.findViewById(R.id.listCU);
        assertTrue(runUntil(() -> units.getAdapter().getCount() == 2));
        return list;
    }

    static SettingsActivity pick(ListCUActivity list, String name) {
        ListView units = (ListView) list.findViewById(R.id.listCU);
        for (int i = 0; i < units.getAdapter().getCount(); i++) {
            // Rows are matched by their toString, which here is the unit name.
            if (name.equals(units.getAdapter().getItem(i).toString())) {
                units.performItemClick(null, i, 0);
            }
        }
        SettingsActivity settings = SettingsTest.awaitSettings();
        // Picking a unit closes the list.
        assertTrue(list.isFinishing());
        return settings;
    }

    @Test
    public void offlineListShowsBothUnitsAndEditsOneWithAnExitPrompt() {
        ListCUActivity list = openOfflineList();
        SettingsActivity settings = pick(list, "SL400");
        assertEquals("SL400", settings.getTitle().toString());
        assertArrayEquals(new String[] {"Automatic closing=ON", "Pause time=20s", "Motor force=60%", "Step mode=0 - Open-stop-close"},
                SettingsTest.rows(settings));
        // Row 2 opens a percent editor; back closes it again.
        Fragment editor = SettingsTest.edit(settings, 2);
        assertTrue(editor instanceof PercentSettingFragment);
        SettingsTest.back(editor);

        SettingsTest.setting(2).setValue(90);
        // With an unsaved change, back asks "exit": cancel keeps the screen and confirm closes it.
        settings.onBackPressed();
        answer(settings, "exit", false);
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        answer(settings, "exit", true);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void savingOfflineKeepsTheValuesAndLeavesNothingUnsaved() {
        SettingsActivity settings = pick(openOfflineList(), "WG24");
        SettingsTest.setting(1).setValue(75);
        // Saving to a file keeps the edited value and clears the modified mark, so back closes
        // without the "exit" prompt.
        SettingsTest.saveAs(settings, "site");
        assertEquals(75, SettingsTest.setting(1).getValue());
        assertFalse(SettingsTest.setting(1).isModified());
        settings.onBackPressed();
        Host.run(100);
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("exit"));
    }

    @Test
    public void bundledDefinitionsAreCopiedAndIndexedThenUpdatesReplaceThem() throws Exception {
        openOfflineList();
        File xml = RuntimeEnvironment.getApplication().getExternalFilesDir("xml");
        // Opening the list is enough to copy the bundled definitions into the external "xml"
        // folder and write index.xml.
        assertTrue(new File(xml, "WG24/ControlUnit.xml").isFile());
        String index = read(new File(xml, "index.xml"));
        assertTrue(index, index.contains("code=\"258\"") && index.contains("name=\"SL400\""));

        File updates = new File(Environment.getExternalStorageDirectory(), "Zenralor/updates");
        updates.mkdirs();
        String wing;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("xml/wg24.xml")) {
            wing = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        File update = new File(updates, "wg24-2.xml");
        try (FileOutputStream out = new FileOutputStream(update)) {
            // The update is the bundled WG24 definition with "Pause time" renamed to "Pause", so
            // its effect shows in the row label.
            out.write(wing.replace("Pause time", "Pause").getBytes(StandardCharsets.UTF_8));
        }
        // an update that names no unit stays where it is and holds up none of the others
        File unnamed = new File(updates, "notes.xml");
        java.nio.file.Files.write(unnamed.toPath(), "<notes/>".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = pick(openOfflineList(), "WG24");
        // The renamed row shows the update was used, and the update file is removed once applied.
        assertEquals("Pause=30s", SettingsTest.rows(settings)[1]);
        assertFalse(update.exists());
        assertTrue(unnamed.exists());

        // an index that cannot be read shows the error row, which leads nowhere
        java.nio.file.Files.write(new File(xml, "index.xml").toPath(), "<ControlUnits".getBytes(StandardCharsets.UTF_8));
        ((ViewGroup) startAppPastHelp().findViewById(R.id.connect).getParent()).getChildAt(1).performClick();
        ListCUActivity broken = awaitNext(ListCUActivity.class);
        ListView units = (ListView) broken.findViewById(R.id.listCU);
        // After 1.5 s the list holds only the error row, and tapping it opens no screen.
        Host.run(1500);
        assertEquals(1, units.getAdapter().getCount());
        assertEquals("Error", units.getAdapter().getItem(0).toString());
        units.performItemClick(null, 0, 0);
        Host.run(100);
        assertNull(Host.next());
    }

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
