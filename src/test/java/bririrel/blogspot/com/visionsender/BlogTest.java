/*
 * Drives the blog-reading screens against the HTTP server that Site.start brings up. Tests cover
 * news paging, failed loads with retry dialogs and the empty view, and the categories, tags and
 * search entries that open ActivityCategory. They also cover refreshing a tab and the post details
 * screen. Each test launches ActivityMain on a tab index, finds fragments by tag ("new", "all",
 * "tags", "search", "posts", "categories") and gives Site.waitFor a condition on a fragment's all
 * list or on a dialog before asserting. Rows appear only after a load completes. setUp calls
 * Site.start so a server stopped or given other data in one test does not carry into the next.
 */
package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import example.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    @Before
    public void setUp() throws Exception {
        Site.start();
    }

    /**
     * AlertDialog has no getter for its message, so the text is read through the Robolectric
     * shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newsTabPagesWithNextAndPrev() throws Exception {
        // Tab 0 is the news list; the default data pages as 20 rows and then 3, so page one is
        // full and page two is the last.
        ActivityMain activity = Site.launch(0);
        FragmentNews news = Site.fragment(activity, "new");
        Site.waitFor(() -> news.all.size() == 20);
        assertEquals("Light and shadow 23.01.2021", Site.rows(news.getView()).get(0));
        View prev = news.getView().findViewById(R.id.prev), next = news.getView().findViewById(R.id.next);
        // Page one has nothing before it, so prev starts hidden.
        assertEquals(View.GONE, prev.getVisibility());
        next.performClick();
        Site.waitFor(() -> news.all.size() == 3);
        assertEquals(Arrays.asList("Old town streets 03.01.2021", "A portrait in oil 02.01.2021", "Sunrise over the bay 01.01.2021"),
                Site.rows(news.getView()));
        assertEquals(View.VISIBLE, prev.getVisibility());
        // Three rows on page two, fewer than the 20 of a full page, mark the last page, so next is
        // hidden while prev is shown.
        assertEquals(View.GONE, next.getVisibility());
        // Leaving for the categories tab and coming back must keep the same news fragment on page
        // two; the pager buttons are checked again on its view.
        activity.findViewById(R.id.all).performClick();
        activity.findViewById(R.id.news).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Site.waitFor(() -> true);
        prev = news.getView().findViewById(R.id.prev);
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.GONE, news.getView().findViewById(R.id.next).getVisibility());
        // Going back from page two loads page one again, with 20 rows and prev hidden.
        prev.performClick();
        Site.waitFor(() -> news.all.size() == 20);
        assertEquals(View.GONE, prev.getVisibility());
    }

    @Test
    public void failedLoadRetriesFromDialogAndEmptyView() throws Exception {
        // With the server stopped, the first load fails and the posts_load_error dialog appears.
        SiteServer.stop();
        ActivityMain activity = Site.launch(0);
        FragmentNews news = Site.fragment(activity, "new");
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.posts_load_error), message(first));
        // The positive button retries; the retry fails too, so a new dialog replaces the first
        // one, and its negative button leaves the list on its empty view.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View empty = news.getView().findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Once the server is back, a tap on the empty view reloads page one and hides the empty
        // view.
        Site.start();
        empty.performClick();
        Site.waitFor(() -> news.all.size() == 20);
        assertEquals(View.GONE, empty.getVisibility());
        // The blog now holds one page: the next one is answered with an error.
        File data = File.createTempFile("site", ".json");
        Files.write(data.toPath(), "{\"posts\": [{\"id\": 1, \"date\": \"2022-01-01T00:00:00\", \"title\": \"Only\"}]}".getBytes("UTF-8"));
        SiteServer.start(data);
        // Page one was full, so next is shown; on the one-post data the request for page two
        // fails, and the empty view comes back enabled so it can be tapped to retry.
        news.getView().findViewById(R.id.next).performClick();
        Site.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(empty.isEnabled());
        // With the default data restored, the retry from the empty view still asks for page two,
        // which holds 3 posts.
        Site.start();
        empty.performClick();
        Site.waitFor(() -> news.all.size() == 3);
    }

    /**
     * Tab 1 lists Favourites first, with an empty description, followed by the three categories
     * from the server; each row reads "name | description".
     */
    @Test
    public void allTabListsCategoriesUnderFavouritesAndOpensOne() throws Exception {
        ActivityMain activity = Site.launch(1);
        FragmentAllCategories all = Site.fragment(activity, "all");
        Site.waitFor(() -> all.all.size() == 4);
        assertEquals(Arrays.asList("Favourites | ", "Art | Paintings and drawings", "News | Site news", "Photo | Photographs"),
                Site.rows(all.getView()));
        // Row 3 is Photo; the new ActivityCategory has a title built from the list kind and the
        // name, and its "posts" list loads the 12 posts of that category.
        Site.clickRow(all.getView(), 3);
        ActivityCategory category = Site.next(activity, ActivityCategory.class);
        assertEquals("categories: Photo", category.getTitle().toString());
        FragmentNews posts = Site.fragment(category, "posts");
        Site.waitFor(() -> posts.all.size() == 12);
        assertEquals("Snowy rooftops 22.01.2021", Site.rows(posts.getView()).get(0));
    }

    /**
     * Builds 101 tags, one more than the 100 shown on a page, so the first page is full and next
     * stays visible; only post 5 carries tag 1.
     */
    @Test
    public void tagsTabShowsHundredTagsAPageAndOpensOne() throws Exception {
        StringBuilder tags = new StringBuilder();
        for (int i = 1; i <= 101; ++i) tags.append(i > 1 ? "," : "").append(String.format("{\"id\": %d, \"name\": \"tag %03d\", \"description\": \"\"}", i, i));
        File data = File.createTempFile("site", ".json");
        Files.write(data.toPath(), ("{\"tags\": [" + tags + "], \"posts\": [{\"id\": 5, \"date\": \"2022-02-03T00:00:00\", \"title\": \"Tagged\", \"tags\": [1]},"
                + "{\"id\": 6, \"date\": \"2022-02-04T00:00:00\", \"title\": \"Other\", \"tags\": [2]}]}").getBytes("UTF-8"));
        SiteServer.start(data);
        ActivityMain activity = Site.launch(3);
        assertEquals(View.GONE, activity.findViewById(R.id.tags).getVisibility());
        FragmentAllTags all = Site.fragment(activity, "tags");
        Site.waitFor(() -> all.all.size() == 100);
        assertEquals("tag 001", Site.rows(all.getView()).get(0));
        assertEquals(View.VISIBLE, all.getView().findViewById(R.id.next).getVisibility());
        // Tapping "tag 001" opens ActivityCategory titled for that tag, and its list holds only
        // the one post that carries tag id 1.
        Site.clickRow(all.getView(), 0);
        ActivityCategory category = Site.next(activity, ActivityCategory.class);
        assertEquals("tags: tag 001", category.getTitle().toString());
        FragmentNews posts = Site.fragment(category, "posts");
        Site.waitFor(() -> posts.all.size() == 1);
        assertEquals("Tagged 03.02.2022", Site.rows(posts.getView()).get(0));
    }

    /**
     * Tab 4 is search. Searching with empty text shows search_input_error and starts no activity.
     * Text that matches one post title opens ActivityCategory with that single post.
     */
    @Test
    public void searchRefusesEmptyTextAndListsMatches() throws Exception {
        ActivityMain activity = Site.launch(4);
        View view = ((Fragment) Site.fragment(activity, "search")).getView();
        view.findViewById(R.id.search).performClick();
        assertEquals(activity.getString(R.string.search_input_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ((EditText) view.findViewById(R.id.edit_search)).setText("Bridge");
        view.findViewById(R.id.search).performClick();
        FragmentNews posts = Site.fragment(Site.next(activity, ActivityCategory.class), "posts");
        Site.waitFor(() -> posts.all.size() == 1);
        assertEquals("The old bridge 20.01.2021", Site.rows(posts.getView()).get(0));
    }

    @Test
    public void refreshRebuildsTheShownList() throws Exception {
        ActivityMain activity = Site.launch(0);
        Fragment news = Site.fragment(activity, "new");
        // The refresh menu item swaps the visible tab's fragment for a new instance under the same
        // tag, and that instance loads again; this is checked on both the news and the categories
        // tabs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        activity.getSupportFragmentManager().executePendingTransactions();
        FragmentNews fresh = Site.fragment(activity, "new");
        assertTrue(fresh != news && fresh.isVisible());
        Site.waitFor(() -> fresh.all.size() == 20);
        activity.findViewById(R.id.all).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment all = Site.fragment(activity, "all");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        activity.getSupportFragmentManager().executePendingTransactions();
        FragmentAllCategories freshAll = Site.fragment(activity, "all");
        assertTrue(freshAll != all && freshAll.isVisible());
        Site.waitFor(() -> freshAll.all.size() == 4);
    }

    /**
     * Opening the first news row starts ActivityDetails. The "tags" fragment is awaited because it
     * appears only once the post has loaded. The test then checks the WebView text, the one
     * category and the one tag, and that both short lists hide their pager buttons.
     */
    @Test
    public void postOpensWithContentCategoriesAndTags() throws Exception {
        ActivityMain activity = Site.launch(0);
        FragmentNews news = Site.fragment(activity, "new");
        Site.waitFor(() -> news.all.size() == 20);
        Site.clickRow(news.getView(), 0);
        ActivityDetails details = Site.next(activity, ActivityDetails.class);
        Site.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("tags") != null);
        WebView web = details.findViewById(R.id.text);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Light and shadow: a description"));
        FragmentAllCategories categories = Site.fragment(details, "categories");
        FragmentAllTags tags = Site.fragment(details, "tags");
        assertEquals(Arrays.asList("News"), Site.rows(categories.getView()));
        assertEquals(Arrays.asList("black and white"), Site.rows(tags.getView()));
        for (FragmentAllCategories list : Arrays.asList(categories, tags)) {
            assertEquals(View.GONE, list.getView().findViewById(R.id.prev).getVisibility());
            assertEquals(View.GONE, list.getView().findViewById(R.id.next).getVisibility());
        }
        // Tapping a tag in details opens ActivityCategory for that tag and finishes the details
        // screen; 5 posts carry the tag.
        Site.clickRow(tags.getView(), 0);
        ActivityCategory tag = Site.next(details, ActivityCategory.class);
        assertTrue(details.isFinishing());
        assertEquals("tags: black and white", tag.getTitle().toString());
        FragmentNews posts = Site.fragment(tag, "posts");
        Site.waitFor(() -> posts.all.size() == 5);
    }

    @Test
    public void postThatFailsToLoadShowsErrorDialogAndPage() throws Exception {
        ActivityMain activity = Site.launch(0);
        FragmentNews news = Site.fragment(activity, "new");
        Site.waitFor(() -> news.all.size() == 20);
        Site.clickRow(news.getView(), 0);
        // Reuses the intent the row click produced but sets id 999, for which the post load fails,
        // giving the post_load_error dialog and the error_web_page text in the WebView.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("id", 999L);
        ActivityDetails details = org.robolectric.Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(details.getString(R.string.post_load_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        WebView web = details.findViewById(R.id.text);
        assertEquals(details.getString(R.string.error_web_page), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
