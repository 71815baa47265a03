/*
 * Robolectric tests for sharing from a post screen, plus the crash-report handler,
 * push-notification tab choice and the app share menu. Each test opens screens through intents,
 * fakes WebView long presses through a hit-test result, and completes downloads by setting a
 * request's status and broadcasting the completion. Site.start runs before each test to reset
 * shared state and start the local site. Many steps are followed by Site.waitFor, because the
 * app's background work must finish before its results can be asserted. Whether an analytics event
 * was reported is checked by scanning the log under the analytics tag.
 */
package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config line installs Downloads in place of the default DownloadManager shadow, so every
 * download query in these tests goes through the wrapped cursor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.Downloads.class)
public class ShareTest {
    /**
     * The host's DownloadManager, whose query cursor also answers isAfterLast and the media type,
     * as the device's does.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Column index 100 serves as a marker: getColumnIndexOrThrow returns it for the media
            // type column, and getString answers "image/png" for it.
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    // True on an empty cursor or once the position is past the last row; with 2
                    // rows, position 2 is after last and position 1 is not.
                    return getCount() == 0 || getPosition() >= getCount();
                }

                @Override
                public int getColumnIndexOrThrow(String column) {
                    return DownloadManager.COLUMN_MEDIA_TYPE.equals(column) ? 100 : super.getColumnIndexOrThrow(column);
                }

                @Override
                public String getString(int column) {
                    return column == 100 ? "image/png" : super.getString(column);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh statics and a running site. The public directory is then
        // pointed at external storage so that download destinations resolve to FileProvider URIs
        // under the "external" root.
        Site.start();
        // As on a device, the public folders lie in the external storage that the FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Opens the post with id 23, whose data has two media items. The wait on the "tags" fragment
     * marks the post as loaded, so later long presses act on a complete page.
     */
    private static ActivityController<ActivityDetails> open23() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
                .putExtra("id", 23L).putExtra("name", "Light and shadow").putExtra("date", "2021-01-23T10:00:00")
                .putExtra("url", "https://site.example/?p=23");
        ActivityController<ActivityDetails> controller = Robolectric.buildActivity(ActivityDetails.class, intent).setup();
        Site.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("tags") != null);
        return controller;
    }

    private static ActivityDetails post23() throws Exception {
        return open23().get();
    }

    /**
     * Sets the result that the WebView reports for a hit test, then calls onCreateContextMenu with
     * null menu and menu info, as a long press would. This relies on the activity reading only the
     * view's hit-test result.
     */
    private static void longPress(ActivityDetails details, int type, String extra) {
        WebView web = details.findViewById(R.id.text);
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(type, extra));
        details.onCreateContextMenu(null, web, null);
    }

    /**
     * The share dialog appears only after asynchronous work, so this polls the fragment manager
     * until the "share" tag exists.
     */
    private static FragmentDialog shareDialog(ActivityDetails details) throws Exception {
        Site.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("share") != null);
        return (FragmentDialog) details.getSupportFragmentManager().findFragmentByTag("share");
    }

    /**
     * Marks the request as finished with the given status, then broadcasts DOWNLOAD_COMPLETE for
     * its id. The final waitFor with a constant true idles the main looper once, so the app's
     * receiver runs before the caller asserts.
     */
    private static void complete(DownloadManager manager, long id, int status) throws Exception {
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id)))
                .setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Site.waitFor(() -> true);
    }

    /**
     * The ids of the downloads asked for, oldest first.
     */
    private static List<Long> ids(ShadowDownloadManager downloads) {
        // Probes ids upward from 0 until it has found as many live requests as the shadow counts.
        // Removed ids return null and are skipped, so the list keeps request order.
        List<Long> ids = new ArrayList<>();
        for (long id = 0; ids.size() < downloads.getRequestCount(); ++id) if (downloads.getRequest(id) != null) ids.add(id);
        return ids;
    }

    /**
     * Whether the menu that the system builds for the activity, after its start, shows refresh.
     */
    private static boolean refreshShown(ActivityMain activity) {
        // RoboMenu stands in for the system menu, so the item's visibility reflects what
        // onCreateOptionsMenu set.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.refresh).isVisible();
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMetrica")) if (item.msg.equals(event)) return true;
        return false;
    }

    @Test
    public void crashReportOpensAnEmailChooserOrHandsTheFailureOn() throws Exception {
        app application = (app) RuntimeEnvironment.getApplication();
        List<Throwable> before = new ArrayList<>();
        List<Integer> exits = new ArrayList<>();
        // The handler installed before the app's onCreate becomes the one the app's handler can
        // pass failures on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.add(e));
        application.onCreate();
        // checkPermission allows everything, so that the manager can later be removed. checkExit
        // records the status and throws, so the app's System.exit call never ends the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
            // The first crash, while activities are not checked, must produce a chooser wrapping a
            // SENDTO mailto intent with the report text and then exit with status 0.
            Intent chooser = shadowOf(application).getNextStartedActivity();
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getData().toString());
            String report = mail.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(report.startsWith("version: 1.4 version code: 4\nversion of android 35\n"));
            assertTrue(report.contains("IllegalStateException: boom"));
            assertEquals(List.of(0), exits);
            // Once activities are checked, starting the chooser cannot resolve, so the second
            // crash must reach the earlier handler. The assertion reads the second failure that
            // handler recorded.
            shadowOf(application).checkActivities(true);
            crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
            assertEquals("boom", before.get(1).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pushOpenPicksTheTabFromItsPayload() {
        // A payload of "4" selects the "search" tab, saves 4 as the start fragment, and hides
        // refresh. The relaunch with an empty payload must open the "new" tab with refresh shown.
        Intent push = new Intent("com.yandex.metrica.push.action.OPEN").putExtra(".extra.payload", "4");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, push).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("search").isVisible());
        assertEquals(4, activity.getSharedPreferences("start", Context.MODE_PRIVATE).getInt("fragment", -1));
        assertFalse(refreshShown(activity));
        push.putExtra(".extra.payload", "");
        activity = Robolectric.buildActivity(ActivityMain.class, push).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("new").isVisible());
        assertTrue(refreshShown(activity));
    }

    @Test
    public void shareAppMenuOpensAChooserWithTheShareText() {
        ActivityMain activity = Site.launch(4);
        shadowOf(activity).clickMenuItem(R.id.navigation_share_app);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is a blank line, the share string, a blank line, the share URL, then a
        // blank line.
        assertEquals("\n" + activity.getString(R.string.share) + "\n\n" + activity.getString(R.string.share_url) + "\n\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("shareOUT"));
    }

    @Test
    public void sharePostFromTheButtonAndTheMenu() throws Exception {
        ActivityDetails details = post23();
        details.findViewById(R.id.share).performClick();
        shadowOf(details).clickMenuItem(R.id.navigation_share_article);
        ShadowActivity.IntentForResult started = null;
        // The share button and the menu item each start a chooser with request code 3, carrying
        // the post name as subject and its URL as text. started keeps the second one for the
        // result.
        for (int i = 0; i < 2; ++i) {
            started = shadowOf(details).getNextStartedActivityForResult();
            assertEquals(3, started.requestCode);
            Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Light and shadow", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("https://site.example/?p=23", send.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The shareOutPost event is expected only after the chooser reports RESULT_OK.
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(logged("shareOutPost"));
    }

    @Test
    public void shareDialogForwardsTheEditedLink() throws Exception {
        ActivityController<ActivityDetails> controller = open23();
        // An anchor press opens the share dialog with the link. Recreating the activity checks
        // that the restored dialog keeps subject and text, and that it hides the delete box, since
        // no file is attached.
        longPress(controller.get(), WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.example/about/");
        shareDialog(controller.get());
        ActivityDetails details = controller.recreate().get();
        FragmentDialog dialog = shareDialog(details);
        assertEquals("Light and shadow", dialog.subj.getText().toString());
        assertEquals("https://site.example/about/", dialog.text.getText().toString());
        assertEquals(android.view.View.GONE, dialog.delete_checkbox.getVisibility());
        dialog.subj.setText("About");
        // Clearing the text does not drop the link: the chooser, with request code 2, still
        // carries the pressed link as plain text, next to the edited subject.
        dialog.text.setText("");
        dialog.ok.performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("About", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://site.example/about/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkPressStartsNoMediaDownload() throws Exception {
        ActivityDetails details = post23();
        longPress(details, WebView.HitTestResult.ANCHOR_TYPE, "https://site.example/about/");
        shareDialog(details);
        // The OkHttp client is read by reflection so the test can wait until no call is running.
        // One further idle pass follows, and only then does the test assert that no download was
        // requested for a plain link.
        java.lang.reflect.Field field = ActivityDetails.class.getDeclaredField("client");
        field.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) field.get(details)).dispatcher();
        Site.waitFor(() -> calls.runningCallsCount() == 0);
        Site.waitFor(() -> true);
        assertEquals(0, ((ShadowDownloadManager) Shadow.extract(details.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount());
    }

    @Test
    public void longPressOnAnImageDownloadsItAndSharesTheFile() throws Exception {
        ActivityDetails details = post23();
        // An image press requests exactly one download, saved as cover.png in the public Downloads
        // directory.
        longPress(details, WebView.HitTestResult.IMAGE_TYPE, "https://site.example/wp-content/uploads/cover.png");
        DownloadManager manager = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = Shadow.extract(manager);
        assertEquals(1, downloads.getRequestCount());
        long id = ids(downloads).get(0);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
        assertEquals(Uri.fromFile(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cover.png")),
                request.getDestination());
        // Success opens the share dialog with a FileProvider URI; it maps to external/Download
        // because setUp placed public directories in external storage.
        complete(manager, id, DownloadManager.STATUS_SUCCESSFUL);
        FragmentDialog dialog = shareDialog(details);
        Uri stream = dialog.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://bririrel.blogspot.com.visionsender.fileprovider/external/Download/cover.png", stream.toString());
        assertEquals(android.view.View.VISIBLE, dialog.delete_checkbox.getVisibility());
        // With delete checked, an OK result for the chooser (request code 1) removes the download,
        // so getRequest returns null, and logs shareOutImage.
        dialog.delete_checkbox.setChecked(true);
        dialog.ok.performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        shadowOf(details).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertNull(downloads.getRequest(id));
        assertTrue(logged("shareOutImage"));
    }

    @Test
    public void longPressElsewhereSharesAllTheMediaOfThePost() throws Exception {
        ActivityDetails details = post23();
        longPress(details, WebView.HitTestResult.UNKNOWN_TYPE, null);
        DownloadManager manager = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = Shadow.extract(manager);
        // A press on no particular element downloads all media of post 23, which is two files. The
        // dialog must wait until both complete, then share them with SEND_MULTIPLE and two
        // streams.
        Site.waitFor(() -> downloads.getRequestCount() == 2);
        List<Long> ids = ids(downloads);
        complete(manager, ids.get(0), DownloadManager.STATUS_SUCCESSFUL);
        assertNull(details.getSupportFragmentManager().findFragmentByTag("share"));
        complete(manager, ids.get(1), DownloadManager.STATUS_SUCCESSFUL);
        FragmentDialog dialog = shareDialog(details);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, dialog.getIntent().getAction());
        assertEquals(2, dialog.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        Intent other = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("id", 5L)
                .putExtra("name", "Winter forest").putExtra("date", "2021-01-05T10:00:00");
        // Post 5 has no media. Its page is considered loaded once the "categories" fragment
        // exists.
        ActivityDetails withoutMedia = Robolectric.buildActivity(ActivityDetails.class, other).setup().get();
        Site.waitFor(() -> withoutMedia.getSupportFragmentManager().findFragmentByTag("categories") != null);
        // The image download from this activity uses the same manager, so it becomes the third
        // request. The whole-post press that follows can only show the media load error.
        longPress(withoutMedia, WebView.HitTestResult.IMAGE_TYPE, "https://site.example/wp-content/uploads/cover.png");
        complete(manager, ids(downloads).get(2), DownloadManager.STATUS_SUCCESSFUL);
        longPress(withoutMedia, WebView.HitTestResult.UNKNOWN_TYPE, null);
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(withoutMedia.getString(R.string.post_media_load_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A media query that found nothing leaves no batch pending.
        longPress(withoutMedia, WebView.HitTestResult.IMAGE_TYPE, "https://site.example/wp-content/uploads/detail.png");
        // The fourth request proves the new image press was not held back by the failed media
        // query.
        assertEquals(4, downloads.getRequestCount());
    }

    @Test
    public void oneLoadedFileOfTwoGoesAsOneStreamAndTheNextDialogStartsAfresh() throws Exception {
        ActivityDetails details = post23();
        longPress(details, WebView.HitTestResult.UNKNOWN_TYPE, null);
        DownloadManager manager = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = Shadow.extract(manager);
        Site.waitFor(() -> downloads.getRequestCount() == 2);
        // With one of the two downloads failed, the dialog falls back to SEND with a single Uri
        // stream.
        complete(manager, ids(downloads).get(0), DownloadManager.STATUS_FAILED);
        complete(manager, ids(downloads).get(1), DownloadManager.STATUS_SUCCESSFUL);
        FragmentDialog dialog = shareDialog(details);
        assertEquals(Intent.ACTION_SEND, dialog.getIntent().getAction());
        assertTrue(dialog.getIntent().getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        dialog.subj.setText("Mine");
        dialog.delete_checkbox.setChecked(true);
        dialog.ok.performClick();
        // After OK with a custom subject and delete checked, the dialog is gone. The next image
        // share must show the post name again with the box unchecked, so no dialog state carries
        // over.
        Site.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("share") == null);
        longPress(details, WebView.HitTestResult.IMAGE_TYPE, "https://site.example/wp-content/uploads/cover.png");
        complete(manager, ids(downloads).get(2), DownloadManager.STATUS_SUCCESSFUL);
        dialog = shareDialog(details);
        assertEquals("Light and shadow", dialog.subj.getText().toString());
        assertFalse(dialog.delete_checkbox.isChecked());
    }
}
