package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Test
    public void newsTabPagesThroughPosts() throws Exception {
        Site.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("start", Context.MODE_PRIVATE).edit().putInt("fragment", 0).commit();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        FragmentNews news = (FragmentNews) activity.getSupportFragmentManager().findFragmentByTag("new");
        Site.waitFor(() -> news.all.size() == 20);
        RecyclerView list = news.getView().findViewById(R.id.list);
        list.measure(0, 0); list.layout(0, 0, 1080, 1920);
        assertEquals("Light and shadow 23.01.2021", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
