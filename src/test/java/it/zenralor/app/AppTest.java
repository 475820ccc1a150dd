package it.zenralor.app;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import it.zenralor.app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherShowsItsButtons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connect", ((Button) main.findViewById(R.id.connect)).getText().toString());
    }
}
