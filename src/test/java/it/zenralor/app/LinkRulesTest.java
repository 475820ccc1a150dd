/*
 * Tests SettingsDownloader, Sender, the application's transmit queue, ControlUnitLoader, and the
 * file list and save screen. Most tests feed packets straight into the local broadcast the app
 * listens on and record each callback as a word in one shared string. Before each test the SL400
 * definition is loaded as the current control unit, so setting codes refer to it. Some tests run
 * with no link and others connect to a unit first. Timing is driven by idling the main looper or
 * by Host.run.
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.zenralor.app.activities.SaveFileActivity;
import it.zenralor.app.adapters.FileAdapter;
import it.zenralor.app.bluetooth.Packet;
import it.zenralor.app.bluetooth.Sender;
import it.zenralor.app.bluetooth.SettingsDownloader;
import it.zenralor.app.files.ControlUnitLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Host;

/** The rules the link jobs rest on: download, send, the transmit queue; and the file rules. */
public class LinkRulesTest extends AppTestBase {
    /**
     * Each callback appends one word, so an assertion on the whole string checks both which
     * callbacks ran and how often, e.g. "error " against "error error ".
     */
    private final StringBuilder calls = new StringBuilder();

    private final SettingsDownloader.Callbacks downloadCalls = new SettingsDownloader.Callbacks() {
        public void onProgress(int done, int toGet) {
            calls.append("progress ");
        }

        public void onFinish() {
            calls.append("finish ");
        }

        public void onError() {
            calls.append("error ");
        }
    };

    private final Sender.Callbacks sendCalls = new Sender.Callbacks() {
        public void onError() {
            calls.append("error ");
        }

        public void onProgress(int progress, int total) {
            calls.append("progress ");
        }

        public void finished() {
            calls.append("finished ");
        }
    };

    @Before
    public void loadSlidingUnit() throws Exception {
        BluetoothApplication.getInstance().setControlUnit(SettingRulesTest.definition("sl400.xml"));
    }

    /**
     * Delivers a packet as if read from the link. Each int keeps its low eight bits (0xFF becomes
     * the byte -1), and no ints gives a packet with null data. sendBroadcastSync runs every
     * receiver before returning, so asserts can follow at once.
     */
    private static void receive(byte[] command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
                new Intent(BluetoothApplication.DATA_RECEIVED).putExtra(BluetoothApplication.DATA,
                        new Packet(command, data.length == 0 ? null : bytes)));
    }

    private static int value(int code) {
        return SettingsTest.setting(code).getValue();
    }

    @Test
    public void downloadAppliesAWholeInOrderSetOfValidValues() {
        // Two SEND_PARAMS chunks numbered 0 and 1, then SEND_PARAMS_END, make one complete set;
        // the log ends as a single "finish ", with no progress calls.
        new SettingsDownloader(downloadCalls).download();
        receive(Packet.SEND_PARAMS, 0, 0, 0, 0, 100, 0, 50, 0, 1);
        receive(Packet.SEND_PARAMS, 1, 0xFF, 0xFF, 0, 30);
        receive(Packet.SEND_PARAMS_END);
        assertEquals("finish ", calls.toString());
        assertEquals(100, value(1));
        // Setting 4 reads -1 from the bytes 0xFF, 0xFF, and setting 5 reads 30 from 0, 30.
        assertEquals(-1, value(4));
        assertEquals(30, value(5));
        // Values applied by a download are not marked modified.
        assertFalse(SettingsTest.setting(1).isModified());
    }

    @Test
    public void downloadFailsOnASkippedChunkAShortCountOrABadValue() {
        SettingsDownloader downloader = new SettingsDownloader(downloadCalls);
        downloader.download();
        // The first chunk arrives numbered 1, so chunk 0 was skipped and the error comes at once,
        // before any end packet.
        receive(Packet.SEND_PARAMS, 1, 0, 1);
        assertEquals("error ", calls.toString());

        // the same downloader serves the next tries
        calls.setLength(0);
        // Calling download again on the same object starts a fresh attempt.
        downloader.download();
        receive(Packet.SEND_PARAMS, 0, 0, 1, 0, 20, 0, 60, 0, 0, 0, 45);
        receive(Packet.SEND_PARAMS_END);
        // One chunk followed by the end packet is rejected as well.
        assertEquals("error ", calls.toString());
        assertEquals(20, value(1));

        // one bad value applies none of the set
        calls.setLength(0);
        downloader.download();
        receive(Packet.SEND_PARAMS, 0, 0, 1, 0, 33, 0, 61, 0, 0, 0, 45, 0, 20);
        receive(Packet.SEND_PARAMS_END);
        assertEquals("error ", calls.toString());
        // The set carries 33 for setting 1 and 61 for setting 2, yet both keep 20 and 60.
        assertEquals(20, value(1));
        assertEquals(60, value(2));
    }

    @Test
    public void senderRetriesThreeTimesWithoutALinkThenFails() {
        // A modified value gives Sender something to send; no unit is connected.
        SettingsTest.setting(1).setValue(50);
        new Sender(sendCalls).startSending();
        // Nothing is reported within 4.5 s, one error arrives by 6 s, and no second error comes in
        // the 6 s after that.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals("", calls.toString());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("error ", calls.toString());
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        assertEquals("error ", calls.toString());
    }

    @Test
    public void senderWithNothingToSendFinishesOnceAndAnUnansweredCommitFails() {
        // With no modified settings the Sender reports finished once within 7 s.
        new Sender(sendCalls).startSending();
        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);
        assertEquals("finished ", calls.toString());

        calls.setLength(0);
        connect(SL400);
        // The unit leaves COMMIT_PARAMS without a reply, so the send ends in error.
        unit(SL400).unanswered = Packet.COMMIT_PARAMS;
        SettingsTest.setting(1).setValue(50);
        new Sender(sendCalls).startSending();
        assertTrue(runUntil(() -> calls.indexOf("error") >= 0));
    }

    @Test
    public void senderStopsOnErrorCodeTwoOnlyAndKeepsTheChanges() {
        SettingsTest.setting(1).setValue(50);
        new Sender(sendCalls).startSending();
        // Error code 0x05 is ignored; only 0x02 ends the send.
        receive(Packet.ERROR, 0x05);
        assertEquals("", calls.toString());
        receive(Packet.ERROR, 0x02);
        assertEquals("error ", calls.toString());
        // The failed send leaves the change marked modified.
        assertTrue(SettingsTest.setting(1).isModified());
        // A commit ack after the error adds nothing, because the Sender has stopped.
        receive(Packet.COMMIT_PARAMS_ACK);
        assertEquals("error ", calls.toString());
    }

    @Test
    public void queueResendsAnUnansweredPacketThreeTimesAndReleasesAnAnsweredOne() {
        connect(SL400);
        // A command the unit does not answer.
        byte[] unknown = {0x01, 0x30};
        BluetoothApplication.getInstance().write(new Packet(unknown, null));
        BluetoothApplication.getInstance().write(new Packet(Packet.GET_ERROR, null));
        Host.run(2000);
        // Within 2 s the unanswered packet goes out three times in all, while the answered
        // GET_ERROR goes out once.
        assertEquals(3, unit(SL400).received(unknown));
        assertEquals(1, unit(SL400).received(Packet.GET_ERROR));
    }

    @Test
    public void loaderReportsAnUnknownCodeOnceAndADefinitionWithoutACode() throws Exception {
        List<String> errors = new ArrayList<String>();
        ControlUnitLoader.LoaderCallbacks record = new ControlUnitLoader.LoaderCallbacks() {
            public void onLoadComplete(ControlUnit result) {
                errors.add("loaded " + result.getName());
            }

            public void onError(ControlUnitLoader.LoaderError e) {
                errors.add(e.toString());
            }
        };
        // Two bytes that match no known unit code: the listener hears SERIALIZER_ERROR once and
        // nothing more within 2 s.
        ControlUnitLoader unknown = new ControlUnitLoader(new byte[] {0x7F, 0x7F}, RuntimeEnvironment.getApplication());
        unknown.setListener(record);
        unknown.startLoading();
        Host.run(2000);
        assertEquals(Arrays.asList("SERIALIZER_ERROR"), errors);

        errors.clear();
        File xml = RuntimeEnvironment.getApplication().getExternalFilesDir("xml");
        // With index.xml deleted and a folder added whose definition has no code attribute,
        // loading reports IO_ERROR.
        new File(xml, "index.xml").delete();
        new File(xml, "NoCode").mkdirs();
        Files.write(new File(xml, "NoCode/ControlUnit.xml").toPath(), "<CU name=\"NoCode\"/>".getBytes("UTF-8"));
        ControlUnitLoader wing = new ControlUnitLoader(new byte[] {1, 2}, RuntimeEnvironment.getApplication());
        wing.setListener(record);
        wing.startLoading();
        assertTrue(runUntil(() -> !errors.isEmpty()));
        assertEquals(Arrays.asList("IO_ERROR"), errors);
    }

    @Test
    public void fileRowsOfferANewFileAndShowNamesWithoutTheirExtension() {
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // Load mode with no files: one row, with a null item, reading "No files".
        FileAdapter none = new FileAdapter(RuntimeEnvironment.getApplication(), new ArrayList<File>(), false);
        assertEquals(1, none.getCount());
        assertNull(none.getItem(0));
        assertEquals("No files", ((TextView) none.getView(0, null, parent)).getText().toString());
        // Save mode with a null list still has the "New file…" row.
        FileAdapter newOnly = new FileAdapter(RuntimeEnvironment.getApplication(), null, true);
        assertEquals(1, newOnly.getCount());
        assertEquals("New file…", ((TextView) newOnly.getView(0, null, parent)).getText().toString());

        ArrayList<File> files = new ArrayList<File>(Arrays.asList(new File("a.xml"), new File("b.v2.xml")));
        FileAdapter save = new FileAdapter(RuntimeEnvironment.getApplication(), files, true);
        // In save mode row 0 is the null new-file row, so file i sits at row i + 1; only the last
        // extension is cut, so "b.v2.xml" shows as "b.v2".
        assertEquals(3, save.getCount());
        assertNull(save.getItem(0));
        assertEquals(files.get(1), save.getItem(2));
        assertEquals("b.v2", ((TextView) save.getView(2, null, parent)).getText().toString());
        FileAdapter load = new FileAdapter(RuntimeEnvironment.getApplication(), files, false);
        assertEquals(2, load.getCount());
        assertEquals(files.get(0), load.getItem(0));
        assertEquals("a", ((TextView) load.getView(0, null, parent)).getText().toString());
        files.add(new File("notes"));
        // The file added after construction shows up at row 2, and a row passed in as convertView
        // gets its text replaced; a name with no extension shows unchanged.
        assertEquals("notes", ((TextView) load.getView(2, load.getView(0, null, parent), parent)).getText().toString());
    }

    @Test
    public void fileNamesTakeLettersDigitsSpacesDashesAndUnderscoresOnly() {
        // an entry that cannot be read or written: the list leaves it out and saving to it fails
        File folder = new File(Environment.getExternalStorageDirectory(), "Zenralor/saves/SL400");
        assertTrue(new File(folder, "Blocked.xml").mkdirs());
        SaveFileActivity save = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
        ListView files = (ListView) save.findViewById(R.id.listView1);
        assertTrue(runUntil(() -> files.getAdapter() != null));
        // A count of 1 is just the new-file row.
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        EditText name = (EditText) save.findViewById(R.id.editFileName);
        // Empty, a dot, a path and a non-ASCII letter are all refused, so the folder still holds
        // only the Blocked.xml entry.
        for (String bad : new String[] {"", "a.b", "../x", "caffè"}) {
            name.setText(bad);
            save.findViewById(R.id.buttonOk).performClick();
            Host.run(100);
            assertEquals(bad, 1, folder.list().length);
        }
        name.setText("Blocked");
        save.findViewById(R.id.buttonOk).performClick();
        // The name exists, so an overwrite dialog comes first; confirming it leads to the "Error"
        // toast, and the screen stays open.
        answer(save, "overwrite", true);
        assertTrue(runUntil(() -> "Error".equals(lastToast())));
        assertFalse(save.isFinishing());
        // Letters, a digit, an underscore, a space and a dash pass, and the file is saved with
        // .xml added.
        name.setText("Gate_2 north-side");
        save.findViewById(R.id.buttonOk).performClick();
        assertTrue(runUntil(save::isFinishing));
        assertTrue(new File(folder, "Gate_2 north-side.xml").isFile());
    }
}
