/*
 * Exercises connection end to end through the UI against GateUnit units at two addresses. It
 * checks the application's status, the downloaded settings, the connection notification, the
 * stored id file and which screens open or finish. Each test starts from the base class's reset
 * units and storage. Helpers such as connect, answer and awaitNext drive the screens and wait on
 * the Host loop.
 */
package it.zenralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import it.zenralor.app.activities.ConnectActivity;
import it.zenralor.app.activities.DisconnectActivity;
import it.zenralor.app.activities.MainActivity;
import it.zenralor.app.activities.MenuActivity;
import it.zenralor.app.activities.ReconnectActivity;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.files.IdHolder;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import standin.Host;

/** Jobs 5, 6, 15 and DisconnectActivity of 17: connect, the unit menu, link lost, disconnect. */
public class ConnectTest extends AppTestBase {

    /**
     * Robolectric's notification manager, read through shadowOf to list the posted notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void connectsWithAnIssuedIdThenWithTheStoredOneThenToTheOtherUnit() {
        // First connection: no id is stored yet, so the unit has to issue one.
        MenuActivity menu = connect(WG24);
        BluetoothApplication app = BluetoothApplication.getInstance();
        assertEquals("WG24", menu.getTitle().toString());
        assertEquals(BluetoothApplication.STATE_AUTH, app.getStatus());
        // Setting 1 reads 45 right after connecting and is not marked modified, so downloaded
        // values are not pending changes.
        assertEquals(45, app.getControlUnit().getSetting(1).getValue());
        assertFalse(app.getControlUnit().getSetting(1).isModified());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // The id file is named after the unit address without its colons and is written in the
        // background, hence the wait.
        File ids = new File(app.getFilesDir(), "id/000EA0000124.xml");
        assertTrue(runUntil(ids::exists));

        // disconnect with confirmation: the unit is told, the link closes and the notification goes
        menu.onBackPressed();
        answer(menu, "DISCONNECT", true);
        assertTrue(menu.isFinishing());
        assertTrue(runUntil(() -> unit(WG24).received(Packet.DISCONNECT) == 1));
        assertTrue(runUntil(() -> shadowOf(notifications()).getAllNotifications().isEmpty()));
        assertEquals(BluetoothApplication.STATE_NONE, app.getStatus());

        menu = connect(WG24);
        // The second connection uses the stored id, so the unit has still issued only one.
        assertEquals(1, unit(WG24).issuedIds());

        // straight on to the other unit, which first has to issue an id: the old link stays gone
        menu.onBackPressed();
        answer(menu, "DISCONNECT", true);
        assertEquals("SL400", connect(SL400).getTitle().toString());
        // Waits 3 s to be sure the closed first link brings up no further screen.
        Host.run(3000);
        assertNull(Host.next());
        assertEquals(BluetoothApplication.STATE_AUTH, app.getStatus());
    }

    @Test
    public void storedIdTheUnitDoesNotKnowIsRefusedAndANewOneIssued() throws Exception {
        IdHolder stale = new IdHolder();
        // A four-byte id the unit has never issued.
        stale.addId(new byte[] {1, 2, 3, 4});
        File ids = new File(RuntimeEnvironment.getApplication().getFilesDir(), "id/000EA0000124.xml");
        ids.getParentFile().mkdirs();
        new Persister().write(stale, ids);
        connect(WG24);
        assertEquals(1, unit(WG24).issuedIds());
        assertTrue(runUntil(() -> {
            try {
                IdHolder stored = new Persister().read(IdHolder.class, ids);
                // Calling getNextId twice in a row steps through the stored ids, so two non-null
                // results mean the file now holds at least two.
                return stored.getNextId() != null && stored.getNextId() != null;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void failedLinkOffersARetry() {
        BluetoothApplication app = BluetoothApplication.getInstance();
        // No unit answers at this address, so the link is expected to fail.
        app.setDevice("00:0E:A0:00:09:99");
        app.setIdHolder(new IdHolder());
        // ConnectActivity is built directly, skipping the start and scan screens.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(runUntil(() -> app.getStatus() == BluetoothApplication.STATE_FAILED));
        // false presses the dialog's exit button; the screen finishes and the status falls back to
        // none.
        answer(connect, "retry", false);
        assertTrue(connect.isFinishing());
        assertEquals(BluetoothApplication.STATE_NONE, app.getStatus());
    }

    @Test
    public void lostLinkShowsReconnectAndReconnectsByItself() throws Exception {
        connect(SL400);
        // dropLink makes the app open ReconnectActivity, which is expected to finish by itself
        // once the link is back up.
        unit(SL400).dropLink();
        ReconnectActivity reconnect = awaitNext(ReconnectActivity.class);
        assertTrue(runUntil(reconnect::isFinishing));
        assertEquals(BluetoothApplication.STATE_AUTH, BluetoothApplication.getInstance().getStatus());

        // a link the unit closes is seen at once, well before the reply timeout
        unit(SL400).closeLink();
        // Uses a 1 s limit instead of the usual 15 s.
        assertTrue(Host.runUntil(() -> BluetoothApplication.getInstance().getStatus() != BluetoothApplication.STATE_AUTH, 1000));
        awaitNext(ReconnectActivity.class);
    }

    @Test
    public void userCanQuitReconnecting() {
        connect(SL400);
        unit(SL400).dropLink();
        ReconnectActivity reconnect = awaitNext(ReconnectActivity.class);
        // Back on the reconnect screen asks "quit"; confirming ends the attempt and returns to the
        // start screen with no link.
        reconnect.onBackPressed();
        answer(reconnect, "quit", true);
        assertTrue(reconnect.isFinishing());
        MainActivity main = awaitNext(MainActivity.class);
        assertNotNull(main);
        assertEquals(BluetoothApplication.STATE_NONE, BluetoothApplication.getInstance().getStatus());
    }

    @Test
    public void disconnectScreenAsksTheUnitThenRestarts() {
        connect(WG24);
        // Launched directly with an explicit intent; confirming its "pf" dialog restarts the app
        // at MainActivity, disconnected.
        DisconnectActivity disconnect = Robolectric.buildActivity(DisconnectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DisconnectActivity.class)).setup().get();
        answer(disconnect, "pf", true);
        awaitNext(MainActivity.class);
        assertTrue(disconnect.isFinishing());
        assertEquals(BluetoothApplication.STATE_NONE, BluetoothApplication.getInstance().getStatus());
    }
}
