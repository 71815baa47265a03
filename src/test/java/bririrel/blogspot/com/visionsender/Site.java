/*
 * Helpers shared by the app's Robolectric tests. start resets statics that would leak between
 * tests and starts the local site server with the site data file. Other helpers open activities,
 * wait on conditions, and read or click list rows. waitFor drives the main looper and polls the
 * condition, which is how tests wait for the app's asynchronous work.
 */
package bririrel.blogspot.com.visionsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import example.SiteServer;

/**
 * Test helpers: the blog stand-in with the shipped data, the app started on a saved tab, the main
 * looper run until a condition holds, and the rows a list shows.
 */
final class Site {
    private Site() {
    }

    /**
     * Also drops the statics that outlive a test's application: the database helper, the favourites
     * list's listener and the FileProvider's roots.
     */
    static void start() throws Exception {
        // The database helper instance is closed so the next test gets one bound to its own
        // application.
        dataBaseHelper.closeInstance();
        FragmentFavouriteNews.postsChangeListener = null;
        // FileProvider caches its path roots in a static map by authority. Clearing it makes the
        // roots be read again against this test's directories.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        SiteServer.start(new File("stubs/example/site.json"));
    }

    static ActivityMain launch(int tab) {
        // commit rather than apply writes the saved tab synchronously, so the activity created on
        // the next line reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("start", Context.MODE_PRIVATE).edit().putInt("fragment", tab).commit();
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds and sets up the activity from the last intent that the given activity started.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T> T fragment(AppCompatActivity activity, String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper before each check, so queued work runs first. The condition is always
     * checked at least once. Polling every 20 ms lets background threads progress, up to a 15 s
     * deadline that fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * The rows the list shows, each as its TextViews' texts joined with " | ".
     */
    static List<String> rows(View fragmentView) {
        RecyclerView list = fragmentView.findViewById(R.id.list);
        // An exact 1080 by 100000 size makes the RecyclerView lay out as many rows as fit in that
        // height, not just a screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) rows.add(text(list.getChildAt(i)));
        return rows;
    }

    static void clickRow(View fragmentView, int position) {
        // Laying out first makes sure a view holder exists for the position before it is looked
        // up.
        rows(fragmentView);
        ((RecyclerView) fragmentView.findViewById(R.id.list)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Recursive: a TextView gives its text; a group joins its visible children's texts with " | ",
     * skipping gone or invisible ones. Any other view gives "". For visible "A", hidden "B" and
     * visible "C", the result is "A | C".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); ++i) {
            View child = ((android.view.ViewGroup) view).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) text.append(text.length() > 0 ? " | " : "").append(text(child));
        }
        return text.toString();
    }
}
