/*
 * Shows one post in a WebView and lets the user add it to or remove it from favourites and share
 * its link. A favourite is drawn from HTML stored in the local database; any other post is fetched
 * as JSON by run, which does the request on an OkHttp thread and hands the result back to the UI
 * thread. A long press on the WebView goes through onCreateContextMenu to doActionIfPossible. That
 * method shares a link as text, downloads a tapped image, or fetches the post's media list and
 * downloads every item. The download path shares state through loadIds and loadIdIndex: ids are
 * stored as they are enqueued, loadReceiver counts completions, and when the count reaches the
 * last index it builds one share intent from the files that loaded.
 */
package bririrel.blogspot.com.visionsender;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentTransaction;

import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityDetails extends AppCompatActivity {
    /**
     * One client carries every request made by run, both the post query and the media query.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Button favouriteButton, shareButton;
    private DownloadManager downloadManager;
    /**
     * Download ids of the current batch, stored at the order each file was enqueued; length zero
     * means no batch is pending.
     */
    private long[] loadIds = new long[0];
    /**
     * Number of completed downloads in the batch minus one, so the batch is done when it equals
     * loadIds.length - 1; with three downloads it goes from -1 to 2 after three completion
     * broadcasts.
     */
    private int loadIdIndex = -1;
    private ModelNew currentPost;
    private WebView webView;
    private String url;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only hears completions while
     * this activity exists.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Completion broadcasts for ids outside the current batch, such as downloads
                // started by other apps, give -1 here and are ignored.
                if (indexOf(loadIds, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)) != -1) {
                    ++loadIdIndex;
                    // all requested downloads are finished: share the successful ones
                    if (loadIds.length - 1 == loadIdIndex) {
                        ArrayList<Uri> uris = new ArrayList<>(loadIds.length);
                        // The action starts from the number of downloads requested; a single
                        // file that loaded goes as ACTION_SEND below.
                        final Intent shareIntent = new Intent(loadIds.length <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
                        // setFlags replaces any earlier flags, so the read grant is the base that
                        // later grants copy through shareIntent.getFlags().
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        shareIntent.setType("image/*");
                        // Queried once per batch so that each app able to take an image share gets
                        // read access to each file URI before the chooser opens.
                        List<ResolveInfo> resolvedInfoActivities = getPackageManager().
                                queryIntentActivities(shareIntent, 0);
                        Uri uri; long downloadId; String mimeTypes = "";
                        // Filtering by every batch id returns failed rows too; the status check
                        // below drops them, so uris holds only files that loaded.
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(loadIds));
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                                // The download's local file URI is turned into a path and then
                                // into a content URI under the package name plus ".fileprovider";
                                // getUriForFile throws IllegalArgumentException for a file outside
                                // the provider's configured paths.
                                uri = FileProvider.getUriForFile(getApplicationContext(),
                                        getApplicationContext().getPackageName() + ".fileprovider",
                                        new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath()));
                                uris.add(uri);
                                // Types are joined with "|", for example "image/jpeg|image/png"
                                // after two successful files.
                                mimeTypes += (mimeTypes.length() > 0 ? "|" : "") + downloadManager.getMimeTypeForDownloadedFile(downloadId);
                                if (resolvedInfoActivities.size() > 0) {
                                    for (ResolveInfo resolveInfo : resolvedInfoActivities) {
                                        // The grant reuses the intent's flags and targets the URI
                                        // just added, so each successful file is granted to each
                                        // resolved app.
                                        getApplicationContext().grantUriPermission(
                                                resolveInfo.activityInfo.packageName, uris.get(uris.size() - 1),
                                                shareIntent.getFlags());
                                    }
                                }
                            }
                        }
                        cursor.close();

                        // With two files requested and one loaded, the action switches from
                        // SEND_MULTIPLE to SEND with a single stream; when none loaded, no stream
                        // extra is attached at all.
                        if (uris.size() == 1)
                            shareIntent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        else if (uris.size() > 1)
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentPost.getName());
                        // Re-enables the WebView, which was disabled when the batch began.
                        webView.setEnabled(true);
                        showFragmentDialog(shareIntent);
                    }
                }
            }
        }
    };
    /**
     * A single dialog instance serves every share; showFragmentDialog swaps its intent before each
     * show.
     */
    private final FragmentDialog dialog = new FragmentDialog();
    private boolean postInFavourites;
    private int postPosition = -1;

    /**
     * Linear search returning the first matching index, or -1 when the value is absent or the
     * array is empty.
     */
    private final int indexOf(long[] ids, long value) {
        for (int i = 0; i < ids.length; ++i) if(ids[i] == value) return i;
        return -1;
    }

    /**
     * The intent must be set before show, since the same dialog is reused for link and image
     * shares.
     */
    private final void showFragmentDialog(Intent intent) {
        dialog.setIntent(intent);
        dialog.show(getSupportFragmentManager(), "share");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The dialog can only be closed through its own controls, not by back or outside touches.
        dialog.setCancelable(false);
        downloadManager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        // From API 26 the flagged overload is used; the flag marks the receiver exported so the
        // system's completion broadcast can reach it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            registerReceiver(loadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        else registerReceiver(loadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
        favouriteButton = findViewById(R.id.add_or_remove_post_to_favourites);
        shareButton = findViewById(R.id.share);
        // currentPost is always null here at creation, so the post is built from the launching
        // intent; a missing id becomes -1.
        if (currentPost == null)
            currentPost = new ModelNew(getIntent().getLongExtra("id", -1), getIntent().getStringExtra("name"),
                    getIntent().getStringExtra("date"));
        // A url extra wins; without one the database query below also asks for the stored url.
        if (getIntent().hasExtra("url")) currentPost.setUrl(getIntent().getStringExtra("url"));
        // columns is null when the post is not stored, and then no field is filled; otherwise only
        // fields still null are taken from it.
        HashMap<String, String> columns = dataBaseHelper.getInstance(getApplicationContext()).getPostFields(currentPost,
                currentPost.getUrl() == null ? new String[]{"author", "content", "url"}
                        : new String[]{"author", "content"});
        if (columns != null) {
            if (currentPost.getAuthor() == null) currentPost.setAuthor(columns.get("author"));
            if (currentPost.getContent() == null) currentPost.setContent(columns.get("content"));
            if (currentPost.getUrl() == null) currentPost.setUrl(columns.get("url"));
        }
        // A post counts as a favourite only when stored content was found, so a stored row without
        // content is fetched from the network like any other post.
        postInFavourites = currentPost.getContent() != null;
        if (postInFavourites) favouriteButton.setText(getString(R.string.remove_from_favourites));
        // Row position in the favourites list, or -1 when the launching intent has none; it is
        // passed to the delete calls and to the listener.
        postPosition = getIntent().getIntExtra("position", -1);
        favouriteButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
        // A long press only removes; when the post is not a favourite it returns false and leaves
        // the event unconsumed.
        favouriteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean canDelete = !postInFavourites;
                if(!canDelete) {
                    //удаляем сообщение из базы данных
                    long deleteId = dataBaseHelper.getInstance(getApplicationContext()).deleteFavouritePost(
                            currentPost, true, postPosition);
                    if(FragmentFavouriteNews.postsChangeListener != null)
                        FragmentFavouriteNews.postsChangeListener.onPostDeleted(currentPost, postPosition, deleteId);
                    favouriteButton.setText(getString(R.string.add_to_favourites));
                    postInFavourites = false;
                }
                return !canDelete;
            }
        });
        // The long-click action is announced only while the post is a favourite, matching when the
        // long-press listener actually removes it.
        ViewCompat.setAccessibilityDelegate(favouriteButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.AccessibilityActionCompat action =
                        new AccessibilityNodeInfoCompat.
                        AccessibilityActionCompat(AccessibilityNodeInfoCompat.
                        ACTION_LONG_CLICK, getString(R.string.remove_from_favourites_hold_accessibility_hint));
                if(postInFavourites) info.addAction(action);
                else info.removeAction(action);
            }
        });
        //начало инициализации веб-вью
        webView = findViewById(R.id.text);
        // JavaScript is on, caching is off so content is never served from the WebView cache, and
        // wide viewport with overview mode fits the page to the screen width.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean r = false;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                List<ResolveInfo> resolvedInfoActivities = getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo resolveInfo: resolvedInfoActivities)
                    if ("com.google.android.youtube".equals(resolveInfo.activityInfo.packageName)) {
                        r = true;
                        intent.setPackage(resolveInfo.activityInfo.packageName);
                        startActivity(intent);
                        break;
                    }
                return r;
            }
        });
        // A long press on the WebView now reaches onCreateContextMenu, which starts the share or
        // download flow.
        registerForContextMenu(webView);
        if(postInFavourites) {
            if(webView != null)
                webView.loadDataWithBaseURL("", currentPost.getContent(), "text/html; charset=utf-8", "utf-8", "");
            // Type byte 0 asks for categories and 1 for tags, the same codes the network parser
            // gives ModelCategory.
            addCategoriesAndTags(dataBaseHelper.getInstance(getApplicationContext()).getPostCategoriesOrTags(currentPost, (byte) 0),
                dataBaseHelper.getInstance(getApplicationContext()).getPostCategoriesOrTags(currentPost, (byte) 1));
            YandexMetrica.reportEvent("{\"post\": \"" + currentPost.getId() + "\"}", "FAVOURITEPOSTREVIEW");
        }
        else run(url = "https://blog.example/wp-json/wp/v2/posts/" + currentPost.getId() + "/?&_fields=content,_embedded&_embed=author,wp:term");
    }

    @Override
    public Intent getSupportParentActivityIntent() {return getIntent();}

    @Override
    public Intent getParentActivityIntent() {return getIntent();}

    /**
     * Hit result stashed when write permission had to be requested; onRequestPermissionsResult
     * retries it.
     */
    private WebView.HitTestResult mainResult;

    /**
     * Retries the stashed hit result only when there is one and write permission is now granted,
     * then clears it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(mainResult != null && permissioner.checkPermissionForWriteExternalStorage(this)) {
            doActionIfPossible(mainResult);
            mainResult = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 marks an image share; when the dialog reports the files should be
        // deleted, the batch ids are removed, and DownloadManager.remove also deletes their
        // downloaded files.
        if(requestCode == 1 && dialog.isShouldDeleteFiles()) downloadManager.remove(loadIds);
        // Codes 1, 2 and other map to image, link and post shares; a result other than RESULT_OK
        // sends the name prefixed with "P". The post share below uses code 3.
        YandexMetrica.reportEvent(requestCode == 1 ? (resultCode == RESULT_OK ? "shareOutImage" : "PShareOutImage") : (requestCode == 2 ? (resultCode == RESULT_OK ? "shareOutLink" : "PShareOutLink") : (resultCode == RESULT_OK ? "shareOutPost" : "PShareOutPost")));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nav_menu_detail, menu);
        return true;
    }

    @Override
    public void onBackPressed() {finish();}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home button ends the activity through onBackPressed, and the share menu item reuses
        // the share button's click path.
        if(id == android.R.id.home) onBackPressed();
        else if(id == R.id.navigation_share_article) clickListener.onClick(shareButton);
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * The file is saved in the public Downloads directory under the URI's last path segment;
     * loadIds must already hold at least loadIndex + 1 slots.
     */
    public final void loadUrl(Uri uri, int loadIndex) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        loadIds[loadIndex] = downloadManager.enqueue(request);
    }

    /**
     * Links are handled first, since sharing text needs neither a finished batch nor storage
     * permission.
     */
    public final void doActionIfPossible(WebView.HitTestResult result) {
        if(result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, currentPost.getName());
            intent.putExtra(Intent.EXTRA_TEXT, result.getExtra());
            showFragmentDialog(intent);
            return;
        }
        else if(loadIdIndex < loadIds.length - 1) {
            webView.announceForAccessibility(getString(R.string.not_all_loads_was_finished));
            return;
        }
        else  if(!permissioner.requestPermissionForWriteExternalStorage(this)) {
            mainResult = result; return;
        }
        if((result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) &&
                URLUtil.isValidUrl(result.getExtra())) {
            // A one-file batch: starting at -1, the single completion raises the index to 0, which
            // equals length - 1.
            loadIdIndex = -1;
            loadIds = new long[1];
            webView.setEnabled(false);
            loadUrl(Uri.parse(result.getExtra()), 0);
            webView.announceForAccessibility(getString(R.string.loading_was_started));
        }
        else {
            // The reset happens before the request, so a query that fails or finds no media
            // leaves no batch pending; loadIds is resized when the response arrives.
            loadIds = new long[0];
            loadIdIndex = -1;
            // The parent id comes from the launching intent, -1 when absent; the "media?" in this
            // URL is what onResponse checks.
            run("https://blog.example/wp-json/wp/v2/media?_fields=type,source_url&parent=" + getIntent().getLongExtra("id", -1));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only WebView long presses start the flow; other views just get the default menu setup.
        if(view instanceof WebView) doActionIfPossible(((WebView) view).getHitTestResult());
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.add_or_remove_post_to_favourites) {
                // Each branch updates the database, tells the favourites list if a listener is
                // set, and relabels the button before the flag flips below.
                if(postInFavourites) {
                    //удаляем сообщение из базы данных
                    long deleteId = dataBaseHelper.getInstance(getApplicationContext()).deleteFavouritePost(
                            currentPost, false, postPosition);
                    if(FragmentFavouriteNews.postsChangeListener != null)
                        FragmentFavouriteNews.postsChangeListener.onPostDeleted(currentPost, postPosition, deleteId);
                    favouriteButton.setText(getString(R.string.add_to_favourites));
                }
                else {
                    // Category and tag lists come from the fragments added by addCategoriesAndTags
                    // under these tags; null is passed when a fragment is not shown.
                    FragmentAllCategories categoriesFragment = (FragmentAllCategories) getSupportFragmentManager().findFragmentByTag("categories");
                    FragmentAllTags tagsFragment = (FragmentAllTags) getSupportFragmentManager().findFragmentByTag("tags");
                    long rowId = dataBaseHelper.getInstance(getApplicationContext()).addFavouritePost(currentPost,
                            categoriesFragment != null ? categoriesFragment.all : null, tagsFragment != null ? tagsFragment.all : null);
                    if(FragmentFavouriteNews.postsChangeListener != null)
                        postPosition = FragmentFavouriteNews.postsChangeListener.onPostAdded(currentPost, rowId);
                    favouriteButton.setText(getString(R.string.remove_from_favourites));
                }
                postInFavourites = !postInFavourites;
            }
            else if (view.getId() == R.id.share)
                try {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentPost.getName());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, currentPost.getUrl());
                    // Request code 3 reports the post share event in onActivityResult; any
                    // exception from building or starting the chooser is swallowed.
                    startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.select_one)), 3);
                } catch (Exception ignored) {}
        }
    };

    private final void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(getString(android.R.string.ok), null).create().show();
    }

    /**
     * A media failure only shows a dialog, keeping the post visible; a post failure also replaces
     * the WebView with an error page.
     */
    private void showLoadError(String url) {
        if(url.contains("media")) showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.post_media_load_error));
        else {
            showDialog(getString(android.R.string.dialog_alert_title), getString(R.string.post_load_error));
            webView.loadDataWithBaseURL("", getString(R.string.error_web_page), "text/html; charset=utf-8", "utf-8", "");
        }
    }

    /**
     * Null lists count as empty, and nothing is committed when both are empty.
     */
    private void addCategoriesAndTags(List<ModelCategory> categories, List<ModelCategory> tags) {
        int categoriesSize = categories != null ? categories.size() : 0;
        int tagsSize = tags != null ? tags.size() : 0;
        if(categoriesSize + tagsSize > 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace clears the container before adding categories; tags are then added beside
            // them, or added alone without clearing.
            if(categoriesSize > 0) transaction.replace(R.id.secondcontainer, new FragmentAllCategories(categories), "categories");
            if(tagsSize > 0) transaction.add(R.id.secondcontainer, new FragmentAllTags(tags), "tags");
            transaction.commit();
        }
    }

    /**
     * Both callbacks run on an OkHttp thread, so each moves its UI work to the main thread before
     * touching views.
     */
    private final void run(final String url) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posting through a view runs showLoadError on the main thread.
                favouriteButton.post(new Runnable() {
                    @Override
                    public final void run() {showLoadError(url);}
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                // The body is read in full once; a read failure leaves text null, which is shown
                // as a load error.
                if (response.body() != null) {
                    try {
                        text = response.body().string();
                        response.body().close();
                    } catch (IOException e) {
                    }
                }
                final String result = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(result != null) {
                            try {
                                // The media query is the only URL containing "media?", so the post
                                // query falls to the other branch.
                                if(url.contains("media?")) {
                                    JSONArray array = new JSONArray(result);
                                    if(array.length() == 0) showLoadError(url);
                                    else {
                                        JSONObject object;
                                        // loadIds is sized before any enqueue because loadUrl
                                        // writes by index; loadIdIndex stays -1 from
                                        // doActionIfPossible.
                                        loadIds = new long[array.length()];
                                        webView.setEnabled(false);
                                        for(int i = 0; i < array.length(); ++i) {
                                            object = (JSONObject) array.get(i);
                                            loadUrl(Uri.parse(object.getString("source_url")), i);
                                            // Progress is announced per item, for example with
                                            // arguments 1 and 3, then 2 and 3, then 3 and 3 for
                                            // three files.
                                            webView.announceForAccessibility(getString(R.string.multi_loading, i + 1, array.length()));
                                        }
                                    }
                                }
                                else {
                                    JSONObject object = new JSONObject(result);
                                    String postContent = object.getJSONObject("content").getString("rendered");
                                    JSONObject embedded = object.getJSONObject("_embedded");
                                    JSONArray arrayAuthor = embedded.getJSONArray("author");
                                    JSONArray arrayTerm = embedded.getJSONArray("wp:term");
                                    // In the terms array the first inner array is read as
                                    // categories and the second as tags.
                                    JSONArray arrayCategories = (JSONArray) arrayTerm.get(0);
                                    JSONArray arrayTags = (JSONArray) arrayTerm.get(1);
                                    List<ModelCategory> categories = new ArrayList<>(arrayCategories.length());
                                    List<ModelCategory> tags = new ArrayList<>(arrayTags.length());
                                    for(int i = 0; i < arrayCategories.length(); ++i) {
                                        object = (JSONObject) arrayCategories.get(i);
                                        categories.add(new ModelCategory(object.getInt("id"), object.getString("name"),
                                                object.has("description") ? object.getString("description") : null, (byte) 0));
                                    }
                                    for(int i = 0; i < arrayTags.length(); ++i) {
                                        object = (JSONObject) arrayTags.get(i);
                                        tags.add(new ModelCategory(object.getInt("id"),
                                                object.getString("name"), object.has("description") ?
                                                object.getString("description") : null, (byte) 1));
                                    }
                                    // Only the first embedded author's name is kept.
                                    currentPost.setAuthor(((JSONObject) arrayAuthor.get(0)).getString("name"));
                                    currentPost.setContent(postContent);
                                    if(webView != null) webView.loadDataWithBaseURL("", postContent, "text/html; charset=utf-8", "utf-8", "");
                                    addCategoriesAndTags(categories, tags);
                                    YandexMetrica.reportEvent("{\"post\": \"" + currentPost.getId() + "\"}", "POSTREVIEW");
                                }
                            } catch (JSONException e) {
                                // An error answer, such as 404 for an unknown post, is no post.
                                showLoadError(url);
                            }
                        }
                        else showLoadError(url);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no completion arrives after the WebView is gone.
        unregisterReceiver(loadReceiver);
        currentPost = null;
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
