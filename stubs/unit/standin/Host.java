/*
 * The host's part that a phone plays and Robolectric does not: external storage mounted, the main
 * looper run in step with the wall clock (the app's timers, and the stand-in unit's thread on the
 * far end of the socket), and each activity the app starts carried through its lifecycle as the
 * phone would: the one below a new activity is paused and stopped, a finished one is paused,
 * stopped and destroyed, and the one it uncovers is restarted, handed the result if it started the
 * finished one for a result, and resumed. A turned phone makes activities again from their saved
 * state.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

public final class Host {
    /** The activities brought up and not yet destroyed, the top one last. */
    private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<ActivityController<? extends Activity>>();
    /** How each activity on the stack was started, with its request code (negative: no result). */
    private static final Map<Activity, IntentForResult> STARTS = new HashMap<Activity, IntentForResult>();
    /** Covered activities that the phone makes again when they come back on top. */
    private static final Set<Activity> REMAKE = new HashSet<Activity>();

    private Host() {
    }

    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main looper with the wall clock until done, or false after timeoutMs. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > timeoutMs) {
                return false;
            }
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            settle();
            last = now;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper for ms of wall-clock time. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Opens the screen that a run starts with, as the first of a new run. */
    public static <T extends Activity> T start(Class<T> type) {
        STACK.clear();
        STARTS.clear();
        REMAKE.clear();
        return bringUp(Robolectric.buildActivity(type));
    }

    /** Brings up the activity that the app started last, or null if it started none. */
    public static Activity next() {
        dropEarlierRuns();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            IntentForResult start = null;
            if (!STACK.isEmpty()) {
                // Each start is logged on both lists, so the last of each belong together.
                start = shadowOf(top().get()).getNextStartedActivityForResult();
                top().pause().stop();
            }
            Activity started = bringUp(Robolectric.buildActivity(type, intent));
            STARTS.put(started, start);
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the phone: the top activity is made again at once from its saved state; a covered one
     * is made again when it comes back on top, before it gets its result. Returns the top one's
     * new instance, or the covered one as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        if (top().get() != activity) {
            REMAKE.add(activity);
            return activity;
        }
        IntentForResult start = STARTS.remove(activity);
        top().recreate();
        STARTS.put(top().get(), start);
        return (T) top().get();
    }

    /** Makes the top activity again from its saved state, up to started. */
    private static Activity remake() {
        ActivityController<? extends Activity> old = top();
        Bundle state = new Bundle();
        old.saveInstanceState(state).destroy();
        ActivityController<? extends Activity> again = Robolectric.buildActivity(old.get().getClass(), old.getIntent());
        again.create(state).start().restoreInstanceState(state).postCreate(state);
        STACK.set(STACK.size() - 1, again);
        STARTS.put(again.get(), STARTS.remove(old.get()));
        return again.get();
    }

    private static <T extends Activity> T bringUp(ActivityController<T> controller) {
        STACK.add(controller.setup());
        settle();
        return controller.get();
    }

    /** The activity the user sees. */
    public static Activity onTop() {
        return top().get();
    }

    private static ActivityController<? extends Activity> top() {
        return STACK.get(STACK.size() - 1);
    }

    /** Forgets the activities of an earlier test, which ran in an application of its own. */
    private static void dropEarlierRuns() {
        if (!STACK.isEmpty() && STACK.get(0).get().getApplication() != RuntimeEnvironment.getApplication()) {
            STACK.clear();
            STARTS.clear();
            REMAKE.clear();
        }
    }

    /** Destroys the finished activities and resumes the one left on top if it was covered. */
    private static void settle() {
        dropEarlierRuns();
        boolean uncovered = !STACK.isEmpty() && top().get().isFinishing();
        Activity finished = uncovered ? top().get() : null;
        Activity caller = uncovered && STACK.size() > 1 ? STACK.get(STACK.size() - 2).get() : null;
        IntentForResult start = STARTS.get(finished);
        if (uncovered) {
            top().pause().stop();
        }
        for (int i = STACK.size() - 1; i >= 0; i--) {
            if (STACK.get(i).get().isFinishing()) {
                STARTS.remove(STACK.get(i).get());
                STACK.remove(i).destroy();
            }
        }
        if (uncovered && !STACK.isEmpty()) {
            boolean remade = REMAKE.remove(top().get());
            if (remade) {
                boolean started = top().get() == caller;
                Activity again = remake();
                caller = started ? again : null;
            } else {
                top().restart();
            }
            if (start != null && start.requestCode >= 0 && top().get() == caller) {
                shadowOf(caller).receiveResult(start.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            top().resume();
            if (remade) {
                top().visible();
            }
        }
    }
}
