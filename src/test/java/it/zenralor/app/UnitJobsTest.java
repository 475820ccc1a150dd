/*
 * Tests the screens reached from a connected unit's menu: gate state and commands, error history,
 * remote learning and the help button. It also tests DiagActivity, which is built without any
 * connection. Each test acts through the views and waits with runUntil until the unit's replies
 * reach the screen. It checks the unit's own side through unit(address).
 */
package it.zenralor.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.zenralor.app.activities.DiagActivity;
import it.zenralor.app.activities.ErrorsActivity;
import it.zenralor.app.activities.HelpActivity;
import it.zenralor.app.activities.LearnActivity;
import it.zenralor.app.activities.MenuActivity;
import it.zenralor.app.activities.StateActivity;
import it.zenralor.app.views.GateView;
import it.zenralor.app.views.SlidingGateView;
import it.zenralor.app.views.WingsGateView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.fakes.RoboMenuItem;

import standin.GateUnit;
import standin.Host;

/** Jobs 7, 8, 9 and DiagActivity of 17: gate state, error history, remote learning, diagnostics. */
public class UnitJobsTest extends AppTestBase {

    /** Unit menu > gate state. */
    private static StateActivity openState(String address) {
        // Connects to the unit at the address and taps the state button on its menu.
        connect(address).findViewById(R.id.buttonState).performClick();
        return awaitNext(StateActivity.class);
    }

    @Test
    public void stateScreenDrawsTheGateShowsItsStateAndSendsCommands() {
        StateActivity state = openState(SL400);
        TextView status = (TextView) state.findViewById(R.id.textStatus);
        // The gate view follows the unit type: sliding here, wings for the WG24 below.
        GateView gate = (GateView) state.findViewById(R.id.gateView3);
        assertTrue(gate instanceof SlidingGateView);
        // The status is read from the unit's replies, hence the wait before Closed shows.
        assertTrue(runUntil(() -> "Closed".equals(status.getText().toString())));

        state.findViewById(R.id.buttonOPEN).performClick();
        // STOP stays disabled right after OPEN until the unit reports the new state.
        assertFalse(state.findViewById(R.id.buttonSTOP).isEnabled());
        assertTrue(runUntil(() -> "Open".equals(status.getText().toString())));
        assertEquals(GateUnit.OPEN, unit(SL400).state());
        assertEquals(GateUnit.OPEN, ((SlidingGateView) gate).getState());
        assertTrue(state.findViewById(R.id.buttonSTOP).isEnabled());

        unit(SL400).setErrors(2 | 8);
        // 2 | 8 sets bits 1 and 3, and the status shows both error names in place of the state.
        assertTrue(runUntil(() -> "Motor overload\nLow battery".equals(status.getText().toString())));
        unit(SL400).setErrors(0);
        // Start-stop from open brings the gate back to closed.
        state.findViewById(R.id.buttonSS).performClick();
        assertTrue(runUntil(() -> "Closed".equals(status.getText().toString())));
    }

    @Test
    public void wingUnitGetsTheWingGate() {
        StateActivity state = openState(WG24);
        assertTrue(state.findViewById(R.id.gateView3) instanceof WingsGateView);
        assertEquals("WG24", state.getTitle().toString());
    }

    @Test
    public void errorHistoryListsRefreshesAndDeletesAfterConfirmation() {
        MenuActivity menu = connect(WG24);
        menu.findViewById(R.id.buttonErrors).performClick();
        ErrorsActivity errors = awaitNext(ErrorsActivity.class);
        ListView list = (ListView) errors.findViewById(R.id.errorList);
        // The adapter is set only once the history has arrived.
        assertTrue(runUntil(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // The newest entry comes first and is numbered #1.
        assertEquals("#1", text(newest, R.id.texterrno));
        assertEquals("Photocell obstructed\nLow battery", text(newest, R.id.texterrdesc));
        long tenMinutesAgo = System.currentTimeMillis() - 600_000;
        // The entry dates from ten minutes ago; only the first ten characters of the default
        // date-time format are compared, so a small drift in time does not fail the check.
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(tenMinutesAgo)).substring(0, 10),
                text(newest, R.id.texttime).substring(0, 10));
        assertEquals("Motor overload", text(list.getAdapter().getView(1, null, list), R.id.texterrdesc));

        unit(WG24).setErrors(4);
        errors.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        // A new error on the unit adds a third entry after update, placed first as the newest.
        assertTrue(runUntil(() -> list.getAdapter().getCount() == 3));
        assertEquals("Encoder fault", text(list.getAdapter().getView(0, null, list), R.id.texterrdesc));

        errors.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        answer(errors, "delete", true);
        // Confirmed delete empties the unit's history, and the list then shows one "No errors"
        // row.
        assertTrue(runUntil(() -> unit(WG24).historySize() == 0));
        assertTrue(runUntil(() -> "No errors".equals(text(list.getAdapter().getView(0, null, list), R.id.texterrdesc))));
    }

    /** Unit menu > remote learning > confirm: the unit reports learning and LearnActivity opens. */
    private static LearnActivity startLearning(MenuActivity menu, String address) {
        menu.findViewById(R.id.buttonRemote).performClick();
        // Confirms the dialog that asks before learning starts.
        answer(menu, "learning", true);
        LearnActivity learn = awaitNext(LearnActivity.class);
        assertTrue(unit(address).learning());
        return learn;
    }

    @Test
    public void learningOpensOnTheUnitsWordAndCompletes() {
        MenuActivity menu = connect(WG24);
        LearnActivity learn = startLearning(menu, WG24);
        learn.findViewById(R.id.buttonInvert).performClick();
        Host.run(300);
        // Invert leaves learning running on the unit.
        assertTrue(unit(WG24).learning());
        learn.onBackPressed();
        // Back does not close the screen while learning runs.
        assertFalse(learn.isFinishing());
        learn.findViewById(R.id.buttonSS2).performClick();
        // Start-stop ends learning and the screen closes with the success toast.
        assertTrue(runUntil(learn::isFinishing));
        assertEquals("Learning complete", lastToast());
        // the menu is back on top and polls again, so a second learning opens too
        startLearning(menu, WG24);
    }

    @Test
    public void learningStoppedMidwayFails() {
        LearnActivity learn = startLearning(connect(SL400), SL400);
        // STOP ends learning with the failure toast.
        learn.findViewById(R.id.buttonSTOP2).performClick();
        assertTrue(runUntil(learn::isFinishing));
        assertEquals("Learning failed", lastToast());
    }

    @Test
    public void menuOpensHelp() {
        connect(SL400).findViewById(R.id.buttonHelp2).performClick();
        awaitNext(HelpActivity.class);
    }

    @Test
    public void diagnosticScreenStepsItsGateViews() {
        // Built directly from an intent, so no unit or connection is involved.
        DiagActivity diag = Robolectric.buildActivity(DiagActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DiagActivity.class)).setup().get();
        WingsGateView wings = (WingsGateView) diag.findViewById(R.id.gateStatusView1);
        SlidingGateView sliding = (SlidingGateView) diag.findViewById(R.id.slidingGateView1);
        assertNotNull(diag.findViewById(R.id.gateView3));
        Button test = (Button) diag.findViewById(R.id.buttonTest);
        // Six taps step both views from 0 to 6; the seventh wraps both back to 0.
        for (int i = 0; i < 6; i++) {
            test.performClick();
        }
        assertEquals(6, wings.getState());
        assertEquals(6, sliding.getState());
        test.performClick();
        assertEquals(0, wings.getState());
        assertEquals(0, sliding.getState());
    }

    /**
     * Text of the view with the given id inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
