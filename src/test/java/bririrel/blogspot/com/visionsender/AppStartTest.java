/*
 * Checks start-up under Robolectric. It confirms that the application class and its default
 * uncaught-exception handler are in place. A tab index saved under "fragment" in the "start"
 * preferences chooses the first visible fragment. Pressing a bottom button shows its fragment and
 * writes that button's index back.
 */
package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchOpensSavedTabAndButtonsSaveTheirIndex() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof app);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof app.ExceptionCatcher);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("start", Context.MODE_PRIVATE);
        // commit writes at once, so the stored 4 is in place before setup builds the activity;
        // index 4 is expected to show the fragment tagged "search".
        sp.edit().putInt("fragment", 4).commit();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("search").isVisible());
        activity.findViewById(R.id.send).performClick();
        // The click only queues the fragment transaction; running it here makes "sender" visible
        // before the check, and the send button is expected to have stored index 2.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("sender").isVisible());
        assertEquals(2, sp.getInt("fragment", -1));
    }
}
