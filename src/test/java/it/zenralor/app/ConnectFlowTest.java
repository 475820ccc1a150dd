package it.zenralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import it.zenralor.app.activities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GateUnit;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.lang.reflect.Field f = Logger.class.getDeclaredField("debug"); f.setAccessible(true); f.set(null, true);
        Host.mountStorage();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    @Test
    public void connects() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.next() instanceof HelpActivity);
        System.out.println("enabled " + BluetoothAdapter.getDefaultAdapter().isEnabled() + " " + shadowOf(BluetoothAdapter.getDefaultAdapter()).getClass());
        main.findViewById(R.id.connect).performClick();
        System.out.println("fragments " + main.getSupportFragmentManager().getFragments());
        ScanActivity scan = (ScanActivity) Host.next();
        final ListView list = scan.findViewById(R.id.listNew);
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0) != null, 3000));
        list.performItemClick(null, 0, 0);
        final Activity[] seen = new Activity[1];
        assertTrue(Host.runUntil(() -> (seen[0] = Host.next()) != null, 3000));
        assertTrue(seen[0] instanceof ConnectActivity);
        seen[0] = null;
        assertTrue(Host.runUntil(() -> (seen[0] = Host.next()) != null, 15000));
        assertTrue(seen[0].getClass().getName(), seen[0] instanceof MenuActivity);
        assertEquals("WG24", seen[0].getTitle().toString());
        System.out.println("value1 " + BluetoothApplication.getInstance().getControlUnit().getSetting(1).getValue());
    }
}
