package it.zenralor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import it.zenralor.app.activities.ConnectActivity;
import it.zenralor.app.activities.MainActivity;
import it.zenralor.app.activities.MenuActivity;
import it.zenralor.app.activities.ScanActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GateUnit;
import standin.Host;
import standin.ShadowUnitAdapter;

/** Runs the app as a user does, against the stand-in units. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String WG24 = "00:0E:A0:00:01:24";
    protected static final String SL400 = "00:0E:A0:00:04:00";

    @Before
    public void setUpHost() {
        GateUnit.reset();
        ShadowUnitAdapter.turnOnMs = 1000;
        Host.mountStorage();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    }

    @After
    public void tearDownHost() throws Exception {
        BluetoothApplication.getInstance().disconnect();
        GateUnit.reset();
        // the support library keeps one broadcast manager for the process: start each test anew
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static boolean runUntil(BooleanSupplier done) {
        return Host.runUntil(done, 15000);
    }

    /** Waits for the app to start an activity of the given type, and brings it up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T awaitNext(Class<T> type) {
        final Activity[] seen = new Activity[1];
        assertTrue("no " + type.getSimpleName(), runUntil(() -> (seen[0] = Host.next()) != null));
        assertTrue(seen[0].getClass().getSimpleName(), type.isInstance(seen[0]));
        return (T) seen[0];
    }

    protected static MainActivity startApp() {
        return Host.start(MainActivity.class);
    }

    /** Starts the app and leaves the help that opens on the first start. */
    protected static MainActivity startAppPastHelp() {
        MainActivity main = startApp();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** Start screen > connect > scan > tap the unit > sign in and load > unit menu. */
    protected static MenuActivity connect(String address) {
        startAppPastHelp().findViewById(R.id.connect).performClick();
        ScanActivity scan = awaitNext(ScanActivity.class);
        ListView list = (ListView) scan.findViewById(R.id.listNew);
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(1) != null));
        for (int i = 0; i < 2; i++) {
            if (address.equals(((android.bluetooth.BluetoothDevice) list.getAdapter().getItem(i)).getAddress())) {
                list.performItemClick(null, i, 0);
            }
        }
        awaitNext(ConnectActivity.class);
        return awaitNext(MenuActivity.class);
    }

    /** Waits for the dialog shown under tag to have its view, and returns it. */
    protected static Fragment dialogShown(FragmentActivity activity, String tag) {
        Fragment[] dialog = new Fragment[1];
        assertTrue("no dialog " + tag, runUntil(() -> (dialog[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && dialog[0].getView() != null));
        return dialog[0];
    }

    /** Waits for the dialog shown under tag and presses its OK or Cancel. */
    protected static void answer(FragmentActivity activity, String tag, boolean ok) {
        View button = dialogShown(activity, tag).getView().findViewById(ok ? R.id.buttonOk : R.id.buttonExit);
        assertNotNull(button);
        button.performClick();
        Host.run(50);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static GateUnit unit(String address) {
        return GateUnit.at(address);
    }
}
