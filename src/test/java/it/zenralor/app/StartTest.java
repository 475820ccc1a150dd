/*
 * Covers the start screen before any unit is connected: help on first start, the help and info
 * buttons, turning Bluetooth on with a timeout, and the scan list. Bluetooth is driven through
 * Robolectric's adapter shadow. The timing tests idle the main looper by whole seconds to reach
 * each deadline.
 */
package it.zenralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.zenralor.app.activities.HelpActivity;
import it.zenralor.app.activities.InfoActivity;
import it.zenralor.app.activities.MainActivity;
import it.zenralor.app.activities.ScanActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;
import standin.ShadowUnitAdapter;

/** Jobs 1 to 4: start screen, help and info, turning Bluetooth on, scan. */
public class StartTest extends AppTestBase {

    @Test
    public void helpOpensByItselfOnTheFirstStartOnly() {
        startApp();
        assertTrue(Host.next() instanceof HelpActivity);
        // The second start in the same test opens no help, so the first-start mark persists
        // between starts.
        startApp();
        assertNull(Host.next());
    }

    @Test
    public void startScreenOpensHelpAndInfo() {
        ViewGroup buttons = (ViewGroup) startApp().findViewById(R.id.connect).getParent();
        // Takes the help that opened by itself, so the next check sees only the activity the
        // button opens.
        Host.next();
        // Child 3 of the button row is help and child 2 info.
        buttons.getChildAt(3).performClick();
        assertTrue(Host.next() instanceof HelpActivity);
        buttons.getChildAt(2).performClick();
        InfoActivity info = (InfoActivity) Host.next();
        TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Version 1.0"));
    }

    @Test
    public void turnsBluetoothOnWhenAskedThenScans() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        MainActivity main = startApp();
        Button connect = (Button) main.findViewById(R.id.connect);
        connect.performClick();
        answer(main, "Bluetooth", true);
        // While Bluetooth turns on, connect is disabled and shows progress text.
        assertFalse(connect.isEnabled());
        assertEquals("Turning Bluetooth on…", connect.getText().toString());
        // This is a first start, so help opens before the scan.
        awaitNext(HelpActivity.class);
        awaitNext(ScanActivity.class);
        assertTrue(connect.isEnabled());
    }

    @Test
    public void bluetoothThatStaysOffTimesOutAfter15Seconds() {
        // The adapter takes 20 s to turn on, longer than the 15 s the app waits.
        ShadowUnitAdapter.turnOnMs = 20000;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        MainActivity main = startAppPastHelp();
        main.findViewById(R.id.connect).performClick();
        answer(main, "Bluetooth", true);
        // At 14 s the app is still waiting.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertFalse(main.findViewById(R.id.connect).isEnabled());
        // The fifteenth second ends the wait with a toast, enables connect again and opens no
        // scan.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Bluetooth did not turn on", lastToast());
        assertTrue(main.findViewById(R.id.connect).isEnabled());
        assertNull(Host.next());
    }

    @Test
    public void scanListsTheUnitsWithNameAddressAndPairedMarkAndKeepsScanning() {
        startApp().findViewById(R.id.connect).performClick();
        ScanActivity scan = awaitNext(ScanActivity.class);
        ListView list = (ListView) scan.findViewById(R.id.listNew);
        // Before any result the list shows a single placeholder row.
        assertEquals("No device found", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.devicetext)).getText().toString());
        assertTrue(runUntil(() -> list.getAdapter().getItem(1) != null));
        String[] rows = new String[2];
        int[] paired = new int[2];
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows[i] = ((TextView) row.findViewById(R.id.devicetext)).getText().toString();
            paired[i] = ((ImageView) row.findViewById(R.id.paired)).getVisibility();
        }
        // Each row shows name and address on two lines; only the first unit shows the paired mark,
        // and the other keeps the icon invisible so the row keeps its layout.
        assertEquals("WG24\n" + WG24, rows[0]);
        assertEquals("SL400\n" + SL400, rows[1]);
        assertEquals(android.view.View.VISIBLE, paired[0]);
        assertEquals(android.view.View.INVISIBLE, paired[1]);
        // discovery ends after 12 s and the list keeps scanning
        Host.run(200);
        // Twelve seconds on, the adapter is still discovering, so the scan started again.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
