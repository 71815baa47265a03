/*
 * Shows the favourite posts saved in the local database a page at a time, and lets the user copy
 * that database out to a document, replace it from one, or clear it. Pages are read with SQL that
 * run and transformQuery build, bounded by the ROWID of the first or last row on screen. The page
 * and page count go to the pager under the result key "b" on the child fragment manager. The
 * static postsChangeListener lets code elsewhere report a post removed from or added to
 * favourites, so the shown page is patched in place. Copies run through dataBaseHelper, whose
 * callbacks on listener slot 0 show errors, bring the hidden view back and reload after a load.
 */
package bririrel.blogspot.com.visionsender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;

public class FragmentFavouriteNews extends FragmentNews {

    /**
     * index is the post's row in the shown list, or negative when unknown. id serves as a ROWID
     * bound in the queries that refill the page, and onPostAdded returns the row where the new
     * post ends up.
     */
    interface PostsChangeListener {
        void onPostDeleted(ModelNew post, int index, long id);
        int onPostAdded(ModelNew post, long id);
    }


    /**
     * Static so other screens can reach the live list; it is set in onCreateView when null and
     * reset to null when the view is destroyed.
     */
    public static PostsChangeListener postsChangeListener;
    /**
     * Confirmation for clearing; its message text also selects plain or vacuuming deletion, as
     * read by the positive button below.
     */
    private AlertDialog dialog;
    private Button saveButton;
    private Button loadButton;
    private Button clearButton;
    private long page = 1L; // page of posts
    private long maxPages = 1L; // maximum count of pages occupied by posts


    protected int getFragmentLayoutId() {
        return R.layout.fragment_favourite_news;
    }

    protected RecyclerView.Adapter<?> getAdapter() {
        // The row position goes with the post so a details screen opened here can name the row in
        // onPostDeleted.
        return new AdapterFavouriteNews(all, new OnItemClickListener() {
            @Override
            public void OnItemViewClicked(int position, View view) {
                Intent intent = new Intent(getContext(), ActivityDetails.class);
                ModelNew post = (ModelNew) all.get(position);
                intent.putExtra("id", post.getId());
                intent.putExtra("name", post.getName());
                intent.putExtra("date", post.getDate());
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }

    /**
     * Save and clear show only with posts, while load stays. Going empty also resets paging to 1
     * of 1 and sends an empty bundle under "b", which FragmentPage reads with its defaults as page
     * 1 of 1, so both its buttons hide; then the list is emptied and redrawn.
     */
    private void showOrHideFavourites(boolean _not_empty) {
        mEmpty.setVisibility(_not_empty ? View.GONE : View.VISIBLE);
        mList.setVisibility(_not_empty ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(_not_empty ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(_not_empty ? View.VISIBLE : View.GONE);

        if(!_not_empty) {
            page = 1L;
            maxPages = 1L;
            getChildFragmentManager().setFragmentResult("b", new Bundle(0));
            if(all.size() > 0)
                all.clear();
            mList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Size of the picked document for progress: the provider's SIZE column first, -1 when the
     * query yields no row, and when the column gives 0 the length of an opened asset descriptor,
     * or 0 if opening fails. A provider reporting 0 for a 40960-byte file yields the descriptor's
     * 40960.
     */
    private long getFileSize(Uri _uri) {
        long size = -1L;
        Cursor cursor = getContext().getContentResolver().query(_uri, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
        if(cursor != null) cursor.close();

        if(size == 0L) {
            try (AssetFileDescriptor descriptor = getContext().getContentResolver().openAssetFileDescriptor(_uri, "r")) {
                size = descriptor.getLength();
            } catch (IOException e) {
                size = 0L;
            }
        }

        return size;
    }

    /**
     * Save opens the create-document picker with request code 0, load the open-document picker
     * with code 1; onActivityResult tells the two apart by these codes. The title is the default
     * name for a new file, and the MIME list lets load accept a database file typed any of the
     * three ways.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.save || v.getId() == R.id.load) {
                Intent intent = new Intent(v.getId() == R.id.save ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                        .putExtra("android.provider.extra.SHOW_ADVANCED", true)
                        .putExtra(Intent.EXTRA_TITLE, "opishi-mne.sqlite3")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/x-sqlite3", "application/vnd.sqlite3", "application/octet-stream"})
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-sqlite3")
                        .setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION |
                                (v.getId() == R.id.save ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION));

                startActivityForResult(intent, v.getId() == R.id.save ? 0 : 1);
            } else if(v.getId() == R.id.clear) {
                // The positive button compares the message text to decide on vacuuming, so the
                // plain message set here means no vacuum.
                dialog.setMessage(getString(R.string.confirmation_clearing_favourites));
                dialog.show();
            }
        }
    };

    /**
     * Long press asks for clearing with vacuum; returning true consumes the press, so the click
     * handler does not also run.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            dialog.setMessage(getString(R.string.confirmation_clearing_favourites_with_vacuum));
            dialog.show();
            return true;
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);
        saveButton = view.findViewById(R.id.save);
        loadButton = view.findViewById(R.id.load);
        clearButton = view.findViewById(R.id.clear);
        saveButton.setOnClickListener(clickListener);
        loadButton.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        clearButton.setOnLongClickListener(longClickListener);
        // Screen readers get the long press as a named action, since it is the only path to
        // clearing with vacuum.
        ViewCompat.setAccessibilityDelegate(clearButton, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, getString(R.string.clear_favourites_hold_accessibility_hint)));
            }
        });

        // Built once per view; onDestroyView sets it back to null, so a recreated view gets a
        // dialog tied to its activity.
        if(dialog == null) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(android.R.string.dialog_alert_title))
                    .setMessage(getString(R.string.confirmation_clearing_favourites))
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The dialog parameter shadows the field, so the field is named
                            // through the outer instance to read the message view; a message equal
                            // to the vacuum text passes true to deleteAllPosts.
                            dataBaseHelper.getInstance(getContext()).deleteAllPosts(((TextView)FragmentFavouriteNews.this.dialog.findViewById(android.R.id.message)).getText().toString().equals(getString(R.string.confirmation_clearing_favourites_with_vacuum)));
                            showOrHideFavourites(false);
                        }
                    }).setNegativeButton(getString(android.R.string.no), null)
                    .create();
        }

        if(postsChangeListener == null) {
            postsChangeListener = new PostsChangeListener() {
                @Override
                public void onPostDeleted(ModelNew post, int index, long id) {
                    // The new count sets maxPages while maxpages keeps the old value. With 20 per
                    // page, a count falling from 41 to 40 takes maxPages from 3 to 2, and a user
                    // on page 3 is moved to page 2.
                    int all_posts_count = dataBaseHelper.getInstance(getContext()).getPostsCount();
                    long maxpages = maxPages;

                    maxPages = getMaxPages(all_posts_count);

                    // When the current page no longer exists, jump to the last page; when the page
                    // count changed, notify the pager.
                    if(page > maxPages || maxpages != maxPages)
                        onMaxPagesChanged(true);

                    // A details screen not opened from this list has no position, so the row is
                    // found by the post's id. A post that the shown page doesn't hold leaves the
                    // page's rows as they are.
                    for (int i = 0; index < 0 && i < all.size(); ++i)
                        if (((ModelNew) all.get(i)).getId() == post.getId()) index = i;
                    // A post not on this page still changes the page count above, but no row is
                    // touched.
                    if (index < 0) return;
                    all.remove(index);

                    // More posts exist at or beyond this page's end, so top the list back up to
                    // getSize() items with the older posts after the last row. An empty list moved
                    // back a page: the deleted id is the bound, and the newer posts fill it.
                    if(all_posts_count >= page * getSize()) {
                        // With rows left, the last row bounds the query: rows with a smaller
                        // ROWID, newest first, limited to the gap, so 19 rows left on a 20-row
                        // page fetch 1. With none left, the id bounds a query for the 20 rows just
                        // above it. Rows from the removed index on are redrawn.
                        dataBaseHelper.getInstance(getContext()).getFavouritePosts(transformQuery(null, all.size() > 0, all.size() == 0 ? id : -1L, getSize() - all.size()), all);
                        mList.getAdapter().notifyItemRangeChanged(index, all.size());
                    } else {
                        // With 15 posts left on page 1 of size 20, 15 is below 20, so nothing can
                        // fill the gap and the row just goes; with no posts the empty view takes
                        // over and paging resets.
                        if (all_posts_count > 0) {
                            mList.getAdapter().notifyItemRemoved(index);
                        } else
                            showOrHideFavourites(false);
                    }
                }
                @Override
                public int onPostAdded(ModelNew post, long id) {
                    // thePage and max_pages hold the state from before the addition. After
                    // onMaxPagesChanged the page is always 1, where the new post shows first.
                    long thePage = page, max_pages = maxPages;

                    int cnt = dataBaseHelper.getInstance(getContext()).getPostsCount();

                    maxPages = getMaxPages(cnt);

                    // A change in page count is sent to the pager even on page 1, so its next
                    // button can show or hide.
                    if(page != 1L || max_pages != maxPages)
                        onMaxPagesChanged(false);

                    // Coming from another page, page 1 is read fresh: with id+1 as the bound, id
                    // 57 gives "WHERE ROWID <58 ORDER BY ROWID DESC LIMIT 20", the newest rows up
                    // to the new post. A first post is added without a query, and both cases
                    // return row 0.
                    if(thePage != page) {
                        all.clear();
                        int res = 0;
                        if(cnt != 1)
                            dataBaseHelper.getInstance(getContext()).getFavouritePosts(transformQuery(null, true, id + 1L, getSize()), all);
                        else {
                            all.add(post);
                            res = all.size() - 1;
                        }
                        mList.getAdapter().notifyDataSetChanged();
                        return res;
                    } else {
                        // Already on page 1, the new post goes on top, and a full page drops its
                        // last row to keep getSize() rows. A drop shifts every row, so the whole
                        // list is redrawn; otherwise one insert is announced.
                        boolean page_full = all.size() == getSize();
                        if(page_full)
                            all.remove(all.size() - 1);
                        all.add(0, post);
                        RecyclerView.Adapter adapter = mList.getAdapter();
                        if(page_full)
                            adapter.notifyDataSetChanged();
                        else adapter.notifyItemInserted(0);
                        // A first favourite turns the empty view into the list.
                        if(cnt == 1)
                            showOrHideFavourites(true);
                        return 0;
                    }
                }
            };
        }

        // Listener slot 0 belongs to this fragment and is cleared in onDestroyView. Errors are
        // shown on the UI thread, and the copy then ends as a completed one does.
        dataBaseHelper.getInstance(getContext()).setDatabaseListener(0, new dataBaseHelper.dataBaseListener() {
            @Override
            public void onDbSavingOrLoadingProgress(long processedBefore, long totalBytesRead, long fileSize, boolean saving, Exception e) {
                // Progress values are not shown; only an error is passed on.
                getActivity().runOnUiThread(() -> {
                    if(e != null) {
                        onDbSavingOrLoadingCompletedOrFailed(saving, e);
                    }
                });
            }

            @Override
            public void onDbSavingOrLoadingCompletedOrFailed(boolean saving, Exception e) {
                getActivity().runOnUiThread(() -> {
                    if(e != null) {
                        showCopyError(e);
                    }

                    // The view hidden when the copy began comes back whether the copy worked or
                    // not.
                    getView().setVisibility(View.VISIBLE);

                    // After a load the database holds other posts, so run(null) rereads from page
                    // 1; a save leaves the list as it was.
                    if(!saving) {
                        run(null);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops what ties other code to this view: the dialog, the static listener, and the
        // database listener in slot 0.
        super.onDestroyView();
        dialog = null;
        postsChangeListener = null;
        dataBaseHelper.getInstance(getContext()).setDatabaseListener(0, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if(resultCode == Activity.RESULT_OK && resultData != null && resultData.getData() != null) {
            Uri uri = resultData.getData();
            // Request code 0 copies the app's database file out to the chosen document, 1 copies
            // the document over the database file; a cancelled picker or missing URI does nothing.
            if(requestCode >= 0) {
                try {
                    File dbFile = getContext().getDatabasePath(dataBaseHelper.DATABASE_NAME);
                    InputStream is = null;
                    OutputStream os = null;

                    if (requestCode == 0)
                        is = new FileInputStream(dbFile);
                    else if (requestCode == 1)
                        is = getContext().getContentResolver().openInputStream(uri);

                    if (requestCode == 0)
                        os = getContext().getContentResolver().openOutputStream(uri);
                    else if (requestCode == 1)
                        os = new FileOutputStream(dbFile);

                    // Before a load the list is emptied, since its rows would no longer match the
                    // database, and the view stays hidden until the completion callback shows it.
                    // Progress uses the database file's length on save and the document's size on
                    // load.
                    if (is != null && os != null) {
                        if(requestCode == 1)
                            showOrHideFavourites(false);
                        getView().setVisibility(View.GONE);
                        dataBaseHelper.getInstance(getContext()).importOrExportData(is, os, requestCode == 0 ? dbFile.length() : getFileSize(uri), requestCode);
                    }
                } catch (IOException e) {
                    // Failing to open either stream shows the same dialog as a failed copy.
                    showCopyError(e);
                }
            }
        }
    }

    private void showCopyError(Exception e) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(getString(R.string.favourites_copy_error, e.getLocalizedMessage()))
                .setPositiveButton(getString(android.R.string.ok), null).create().show();
    }

    /**
     * Integer division with a floor of 1: at 20 per page, 40 posts give 1 + 39/20 = 2 and 41 give
     * 3. 0 posts give 1 + (-1)/20 = 1, since Java division truncates toward zero; a page size of 0
     * gives 1.
     */
    private long getMaxPages(int cnt) {
        return getSize() != 0 ? 1L + (cnt - 1) / getSize() : 1L;
    }

    /**
     * Ascending puts lower ROWIDs first; the list itself shows higher ROWIDs on top.
     */
    private String getOrderCondition(boolean asc) {
        return " ORDER BY ROWID" + (asc ? "" : " DESC");
    }

    /**
     * Last row when _end is true, first row otherwise, null on an empty list.
     */
    private ModelNew getPostInList(boolean _end) {
        return all.size() == 0 ? null : (ModelNew) all.get(_end ? all.size() - 1 : 0);
    }

    /**
     * _end true selects rows below the bound in descending order, false rows above it in ascending
     * order. The bound is last_id when 0 or more, else the ROWID of the given post or of the edge
     * row; post.getId() is reached only then, which the condition allows only with a post. With
     * neither, the newest rows are taken. _end true, last row id 57, count 20 gives " WHERE ROWID
     * <(SELECT ROWID FROM posts table WHERE id=57) ORDER BY ROWID DESC LIMIT 20".
     */
    private String getQueryCondition(ModelNew post, boolean _end, long last_id, int _count) {
        if(post == null)
            post = getPostInList(_end);
        return (post != null || (0 <= last_id) ? " WHERE ROWID " + (_end ? "<" : ">") + (last_id < 0 ? ("(SELECT ROWID FROM " + dataBaseHelper.posts + " WHERE id=" + post.getId() + ")") : last_id) + getOrderCondition(!_end) : getOrderCondition(false)) + (_count > 0 ? (" LIMIT " + _count) : "");
    }

    @Override
    protected OkHttpClient getOkHttpClient() {
        // Posts here are read through SQL queries, not HTTP.
        return null;
    }

    protected String getDefaultUrl() {
        // A SQL prefix in the URL slot; transformQuery fills %s in the getUrl() template with
        // column names and appends the table.
        return "SELECT %s FROM ";
    }

    /**
     * Toward older rows it selects straight from the table. Toward newer rows the inner query
     * takes the nearest rows above the bound in ascending order, so LIMIT keeps the closest ones,
     * and the outer ORDER BY ROWID DESC restores newest-first order; the inner query selects ROWID
     * so the outer one can sort by it.
     */
    private String transformQuery(ModelNew post, boolean _end, long last_id, int _count) {
        StringBuilder sb = new StringBuilder().append(String.format(getUrl(), "id,name,date"));
        return sb.append(_end ? dataBaseHelper.posts + getQueryCondition(post, _end, last_id, _count) : "(" + String.format(getUrl(), "ROWID,id,name,date") +
                dataBaseHelper.posts + getQueryCondition(post, _end, last_id, _count) + ")" + getOrderCondition(false)).toString();
    }

    private String transformQuery(ModelNew post, boolean _end, int _count) {
        // The bound always comes from a post or the shown rows, never from an explicit ROWID.
        return transformQuery(post, _end, -1L, _count);
    }

    private void onMaxPagesChanged(boolean changed_count) {
        // True keeps the page, or jumps to the last page when the page is gone; false goes to the
        // first.
        page = changed_count ? Math.min(page, maxPages) : 1L;
        // The pager gets page and max_pages under "b" to set its buttons.
        Bundle bundle = new Bundle(2);
        bundle.putLong("page", page);
        bundle.putLong("max_pages", maxPages);

        getChildFragmentManager().setFragmentResult("b", bundle);
    }

    /**
     * Loads the page named by "page", 1 when absent or when the bundle is null, as after a
     * database load.
     */
    protected void run(Bundle count_and_page) {
        if(count_and_page == null) {
            count_and_page = new Bundle(1);
        }

        int cnt = dataBaseHelper.getInstance(getContext()).getPostsCount();

        // If favourite posts has been cleared...
        if(cnt <= 0) {
            showOrHideFavourites(false);
            return;
        }

        long last_page = page;

        page = count_and_page.getLong("page", 1L);
        // A page at or above the last one reads rows older than the current last row; a lower one
        // reads rows newer than the first row. From page 2 to 3 with last row id 57, the 20 rows
        // below it are read. The edge row is taken before all is cleared; an empty list has none,
        // so the newest rows are read.
        boolean _end = page >= last_page;

        ModelNew left_post = all.size() > 0 ? getPostInList(_end) : null;

        all.clear();

        maxPages = getMaxPages(cnt);

        dataBaseHelper.getInstance(getContext()).getFavouritePosts(transformQuery(left_post, _end, getSize()), all);
        // The page count joins the same bundle, which goes to the pager under "b".
        count_and_page.putLong("max_pages", maxPages);
        getChildFragmentManager().setFragmentResult("b", count_and_page);

        mList.getAdapter().notifyDataSetChanged();

        showOrHideFavourites(true);
    }
}
