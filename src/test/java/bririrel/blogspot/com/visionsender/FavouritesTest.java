/*
 * Tests favourites stored in SQLite through the dataBaseHelper singleton. Covered are the details
 * screen's add/remove button and the favourites list (FragmentFavouriteNews under the "posts" tag
 * of ActivityCategory) following changes made from any details screen. Also covered: paging and
 * clearing that list, opening a stored post with the server down, saving and loading the database
 * file through document intents, and async helper calls reporting to a listener on the app
 * executor. setUp starts the server and takes the helper so tests can seed rows with
 * addFavouritePost and read back what the screens stored.
 */
package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * The same helper instance the screens use, so rows written here show in the lists and rows
     * written by the screens can be read back here.
     */
    private dataBaseHelper db;

    @Before
    public void setUp() throws Exception {
        Site.start();
        db = dataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens details for a server post by id, with name, date and url extras; id 23 is the post
     * "Light and shadow", which has one category and one tag.
     */
    private static ActivityDetails details(long id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
                .putExtra("id", id).putExtra("name", name).putExtra("date", "2021-01-23T10:00:00")
                .putExtra("url", "https://site.example/?p=" + id);
        return Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
    }

    /**
     * ActivityCategory started with no extras is expected to host the favourites list under
     * "posts", as the cast to FragmentFavouriteNews requires.
     */
    private static FragmentFavouriteNews favourites() {
        ActivityCategory list = Robolectric.buildActivity(ActivityCategory.class).setup().get();
        return Site.fragment(list, "posts");
    }

    /**
     * Stores posts 1 to count, where post i has day i written as two digits, so dates rise with i
     * and the newest-first list begins with post count; each post gets an author and content but
     * no categories or tags.
     */
    private void addPosts(int count) {
        for (int i = 1; i <= count; ++i) {
            ModelNew post = new ModelNew(i, "Post " + i, String.format("2022-01-%02dT00:00:00", i), "https://site.example/?p=" + i);
            post.setAuthor("Editor");
            post.setContent("<p>" + i + "</p>");
            db.addFavouritePost(post, null, null);
        }
    }

    @Test
    public void detailsButtonAddsAndRemovesAndTheListFollows() throws Exception {
        FragmentFavouriteNews list = favourites();
        Site.waitFor(() -> list.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        ActivityDetails details = details(23, "Light and shadow");
        Site.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("tags") != null);
        Button favourite = details.findViewById(R.id.add_or_remove_post_to_favourites);
        favourite.performClick();
        assertEquals(details.getString(R.string.remove_from_favourites), favourite.getText().toString());
        assertEquals(Arrays.asList("Light and shadow 23.01.2021"), Site.rows(list.getView()));
        ModelNew stored = new ModelNew(23, null, null);
        assertEquals("Editor", db.getPostField(stored, "author"));
        assertEquals("https://site.example/?p=23", db.getPostField(stored, "url"));
        assertTrue(db.getPostField(stored, "content").contains("Light and shadow: a description"));
        assertEquals("News", db.getPostCategoriesOrTags(stored, (byte) 0).get(0).getName());
        assertEquals("black and white", db.getPostCategoriesOrTags(stored, (byte) 1).get(0).getName());
        // A second click removes the post; the label returns to add_to_favourites and the list
        // falls back to its empty view.
        favourite.performClick();
        assertEquals(details.getString(R.string.add_to_favourites), favourite.getText().toString());
        assertEquals(0, db.getPostsCount());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty_view).getVisibility());
        // After another add, a long click removes the post and is handled (returns true); the tag
        // links go too, so getPostCategoriesOrTags returns null.
        favourite.performClick();
        assertTrue(favourite.performLongClick());
        assertEquals(0, db.getPostsCount());
        assertNull(db.getPostCategoriesOrTags(stored, (byte) 1));
        assertEquals(details.getString(R.string.add_to_favourites), favourite.getText().toString());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void removingFromAFullFirstPageTopsItUpWithTheNextOlderPost() throws Exception {
        addPosts(41);
        FragmentFavouriteNews list = favourites();
        Site.waitFor(() -> list.all.size() == 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
                .putExtra("id", 41L).putExtra("name", "Post 41").putExtra("date", "2022-01-31T00:00:00").putExtra("position", 0);
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
        details.findViewById(R.id.add_or_remove_post_to_favourites).performClick();
        Site.waitFor(() -> true);
        assertEquals(20, list.all.size());
        assertEquals("Post 40", ((ModelNew) list.all.get(0)).getName());
        assertEquals("Post 21", ((ModelNew) list.all.get(19)).getName());
        // Three pages became two: the pager stays on the first.
        assertEquals(View.GONE, list.getView().findViewById(R.id.prev).getVisibility());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.next).getVisibility());
    }

    @Test
    public void removingFromADetailsScreenOpenedElsewhereUpdatesTheList() throws Exception {
        addPosts(2);
        ActivityDetails online = details(23, "Light and shadow");
        Site.waitFor(() -> online.getSupportFragmentManager().findFragmentByTag("tags") != null);
        online.findViewById(R.id.add_or_remove_post_to_favourites).performClick();
        FragmentFavouriteNews list = favourites();
        Site.waitFor(() -> list.all.size() == 3);
        Site.clickRow(list.getView(), 0);
        ActivityDetails fromList = Site.next(list.getActivity(), ActivityDetails.class);
        Site.waitFor(() -> fromList.getSupportFragmentManager().findFragmentByTag("categories") != null);
        Site.clickRow(((FragmentAllCategories) Site.fragment(fromList, "categories")).getView(), 0);
        FragmentNews posts = Site.fragment(Site.next(fromList, ActivityCategory.class), "posts");
        Site.waitFor(() -> posts.all.size() == 6);
        Site.clickRow(posts.getView(), 0);
        Site.next(posts.getActivity(), ActivityDetails.class).findViewById(R.id.add_or_remove_post_to_favourites).performClick();
        assertEquals(Arrays.asList("Post 2 02.01.2022", "Post 1 01.01.2022"), Site.rows(list.getView()));
    }

    @Test
    public void favouriteOpensOfflineFromTheDatabase() throws Exception {
        ActivityDetails online = details(23, "Light and shadow");
        Site.waitFor(() -> online.getSupportFragmentManager().findFragmentByTag("tags") != null);
        ((Button) online.findViewById(R.id.add_or_remove_post_to_favourites)).performClick();
        SiteServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
                .putExtra("id", 23L).putExtra("name", "Light and shadow").putExtra("date", "2021-01-23T10:00:00");
        ActivityDetails offline = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
        Site.waitFor(() -> offline.getSupportFragmentManager().findFragmentByTag("tags") != null);
        assertTrue(shadowOf((WebView) offline.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("Light and shadow: a description"));
        assertEquals(Arrays.asList("News"), Site.rows(((FragmentAllCategories) Site.fragment(offline, "categories")).getView()));
        assertEquals(Arrays.asList("black and white"), Site.rows(((FragmentAllTags) Site.fragment(offline, "tags")).getView()));
        assertEquals(offline.getString(R.string.remove_from_favourites),
                ((Button) offline.findViewById(R.id.add_or_remove_post_to_favourites)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void favouritesEntryPagesTheListAndClearsIt() throws Exception {
        addPosts(23);
        ActivityMain main = Site.launch(1);
        FragmentAllCategories all = Site.fragment(main, "all");
        Site.waitFor(() -> all.all.size() == 4);
        Site.clickRow(all.getView(), 0);
        FragmentFavouriteNews list = Site.fragment(Site.next(main, ActivityCategory.class), "posts");
        Site.waitFor(() -> list.all.size() == 20);
        assertEquals("Post 23 23.01.2022", Site.rows(list.getView()).get(0));
        list.getView().findViewById(R.id.next).performClick();
        Site.waitFor(() -> list.all.size() == 3);
        assertEquals(Arrays.asList("Post 3 03.01.2022", "Post 2 02.01.2022", "Post 1 01.01.2022"), Site.rows(list.getView()));
        list.getView().findViewById(R.id.prev).performClick();
        Site.waitFor(() -> list.all.size() == 20);
        assertEquals("Post 4 04.01.2022", Site.rows(list.getView()).get(19));
        // A click on clear asks confirmation_clearing_favourites; after the positive button the
        // table is empty and the list shows its empty view.
        list.getView().findViewById(R.id.clear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirmation_clearing_favourites), shadowOf(dialog).getMessage().toString());
        Site.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getPostsCount());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty_view).getVisibility());
        // One new row gives the second clear something to delete.
        addPosts(1);
        list.getView().findViewById(R.id.clear).performLongClick();
        // The same dialog object is read again, so the long press shows its vacuum confirmation
        // through that dialog.
        assertEquals(list.getString(R.string.confirmation_clearing_favourites_with_vacuum), shadowOf(dialog).getMessage().toString());
        Site.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getPostsCount());
    }

    @Test
    public void saveCopiesTheDatabaseAndLoadReplacesIt() throws Exception {
        addPosts(2);
        FragmentFavouriteNews list = favourites();
        Site.waitFor(() -> list.all.size() == 2);
        Activity activity = list.getActivity();
        File copy = File.createTempFile("favourites", ".sqlite3");
        list.getView().findViewById(R.id.save).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        // The list view turning visible again is the sign the save has finished before the copy is
        // opened.
        Site.waitFor(() -> list.getView().getVisibility() == View.VISIBLE);
        SQLiteDatabase saved = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(saved, "posts"));
        saved.close();
        db.deleteAllPosts(false);
        // Load starts ACTION_OPEN_DOCUMENT and, given the saved copy, brings the 2 posts back into
        // the emptied table and the list.
        list.getView().findViewById(R.id.load).performClick();
        Intent load = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load.getAction());
        shadowOf(activity).receiveResult(load, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        Site.waitFor(() -> list.all.size() == 2 && list.getView().getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Post 2 02.01.2022", "Post 1 01.01.2022"), Site.rows(list.getView()));
        Uri full = Uri.parse("content://documents.example/full.sqlite3");
        // This output stream throws on every byte, so a save to this Uri fails, and the error
        // dialog is expected to include the exception message.
        shadowOf(activity.getContentResolver()).registerOutputStream(full, new java.io.OutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                throw new java.io.IOException("No space left on device");
            }
        });
        list.getView().findViewById(R.id.save).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(full));
        Site.waitFor(() -> list.getView().getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("No space left on device"));
    }

    @Test
    public void asyncCallsRunOnTheAppExecutorAndTellTheListeners() throws Exception {
        Thread executor = app.getExecutorService().submit(Thread::currentThread).get();
        List<Object> heard = new ArrayList<>();
        // Listener slot 1 records, in order, each added id and each load outcome; a callback on
        // another thread records "wrong thread" instead.
        db.setDatabaseListener(1, new dataBaseHelper.dataBaseListener() {
            @Override
            public void onPostAdded(ModelNew post, List<ModelCategory> categories, List<ModelCategory> tags, long id, Exception e) {
                heard.add(Thread.currentThread() == executor ? "added " + id : "wrong thread");
            }

            @Override
            public void onPostsLoadedOrFailed(Exception e) {
                heard.add(e == null ? "loaded" : "failed");
            }
        });
        ModelNew post = new ModelNew(7, "Seven", "2022-01-07T00:00:00", "https://site.example/?p=7");
        post.setAuthor("Editor");
        post.setContent("<p>7</p>");
        ModelCategory art = new ModelCategory(1, "Art", "", (byte) 0);
        // The add that lists the Art category twice is expected to report id -1. Adding the same
        // post again with no lists reports id 0.
        db.addFavouritePostAsync(post, Arrays.asList(art, art), null);
        // Waiting on an empty task lets the previous async call finish before the next starts,
        // provided the executor runs tasks in order; the expected order of heard relies on this.
        app.getExecutorService().submit(() -> null).get();
        db.addFavouritePostAsync(post, null, null);
        List<ModelNew> posts = new ArrayList<>();
        app.getExecutorService().submit(() -> null).get();
        // A query on posts fills the given list and reports success; the same query on a missing
        // table reports failure through onPostsLoadedOrFailed.
        db.getFavouritePostsAsync("SELECT id,name,date FROM posts", posts);
        app.getExecutorService().submit(() -> null).get();
        db.getFavouritePostsAsync("SELECT id,name,date FROM nothing", posts);
        app.getExecutorService().submit(() -> null).get();
        // Clearing slot 1 stops later helper calls from reaching this listener.
        db.setDatabaseListener(1, null);
        assertEquals(Arrays.asList("added -1", "added 0", "loaded", "failed"), heard);
        assertEquals("Seven", posts.get(0).getName());
    }
}
