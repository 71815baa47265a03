/*
 * Loads a paged list of categories from a WordPress REST endpoint with OkHttp and shows it in a
 * RecyclerView backed by the shared list all. Result "a" on the child fragment manager, where
 * onCreateView places a FragmentPage, carries a bundle with page and direction. The listener set
 * in onCreate passes that bundle to run, and a successful load adds max_pages to it and sends it
 * back as result "b". When hosted by ActivityMain, a favourites entry heads the list and a failed
 * load can fall back to it. Subclasses change the endpoint, page size, row parsing, adapter and
 * layout through the protected hooks.
 */
package bririrel.blogspot.com.visionsender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAllCategories extends Fragment {
    /**
     * Created once in the constructor and reused for every page request and retry.
     */
    private final OkHttpClient client;
    /**
     * Shared with the adapter. run clears and refills it in place, so the adapter shows the new
     * rows after notifyDataSetChanged. Click handling and ids need its items to be ModelCategory.
     */
    protected final List all;
    /**
     * Serves as both the error view and a retry button. It is disabled while a request runs so
     * that a tap cannot start a second one.
     */
    protected TextView mEmpty;
    private boolean search;
    protected RecyclerView mList;
    /**
     * Null means getDefaultUrl is used.
     */
    private final String url;
    public FragmentAllCategories(List all, String url, boolean search) {
        // getSize is called from the constructor, so a subclass override runs here; its value only
        // sets the initial capacity.
        this.all = all == null ?  new ArrayList(getSize()) : all;
        this.search = search;
        this.url = url;
        client = getOkHttpClient();
    }
    public FragmentAllCategories(List all, boolean search) {
        this (null, null, search);
    }
    public FragmentAllCategories(String url, boolean search) {
        this (null, url, search);
    }
    public FragmentAllCategories(List all) {
        this (all, null, false);
    }
    public FragmentAllCategories() {
        this (null);
    }

    /**
     * The list is hidden only in favourites mode (see onFailure), so only then does it need to be
     * shown again.
     */
    private void success() {
        if (shouldShowFavouriteCategory()) {
            mList.setVisibility(View.VISIBLE);
        }
        mEmpty.setVisibility(View.GONE);
        mEmpty.setEnabled(true);
    }

    /**
     * Adds an entry with id 0, type 0 and an empty description. It is always added straight after
     * a clear, so it sits at position 0.
     */
    private void addFavouriteCategory() {
        all.add(new ModelCategory(0, getString(R.string.title_favourites), "", (byte)0));
    }
    protected final String getUrl() {
        return url == null ? getDefaultUrl() : url;
    }

    protected String getErrorMessage() {
        return getString(R.string.categories_load_error);
    }
    protected int getFragmentLayoutId() {
        return R.layout.fragment_all_categories;
    }
    /**
     * Favourites mode is on only while ActivityMain hosts the fragment. It adds the favourites
     * entry, lowers per_page by one and lets a failed load hide the list.
     */
    protected boolean shouldShowFavouriteCategory() {
        return getActivity() instanceof ActivityMain;
    }
    /**
     * Sets 60-second connect and read timeouts; called from the constructor.
     */
    protected OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }
    /**
     * getInt and getString throw JSONException when a key is missing, and run handles that as a
     * parse failure. Category rows get type 0.
     */
    protected void addToList(JSONObject item) throws JSONException {
        if (item != null) {
            all.add(new ModelCategory(item.getInt("id"), item.getString("name"), item.getString("description"), (byte)0));
        }
    }

    protected RecyclerView.Adapter<?> getAdapter() {
        // A click opens ActivityCategory with the item's url, name, type and id. Outside
        // ActivityMain the current activity is finished first, so the new activity replaces it
        // instead of stacking on top.
        return new AdapterCategories(all, (position, view) -> {
            Intent intent = new Intent(getContext(), ActivityCategory.class);
            ModelCategory item = (ModelCategory) all.get(position);
            intent.putExtra("url", item.getUrl());
            intent.putExtra("name", item.getName());
            intent.putExtra("type", item.getType());
            intent.putExtra("id", item.getId());
            if (!(getActivity() instanceof ActivityMain)) {
                requireActivity().finish();
            }
            startActivity(intent);
        });
    }
    /**
     * Marks the fragment's root view as a heading for accessibility services.
     */
    protected void modifyNode(AccessibilityNodeInfoCompat node) {
        node.setHeading(true);
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page is reloaded when nothing is loaded yet or "direction" is non-zero; otherwise
        // the kept list is shown again and the pager gets the bundle of the last load, or none
        // for given rows. The bundle is saved as arguments so the empty view's retry repeats this
        // request.
        getChildFragmentManager().setFragmentResultListener("a", this, (requestKey, result) -> {
            if (all.size() == 0 || result.getByte("direction", (byte)0) != (byte)0) {
                setArguments(result);
                run(result);
            } else {
                getChildFragmentManager().setFragmentResult("b", getArguments() != null ? getArguments() : new Bundle());
                success();
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getFragmentLayoutId(), container, false);
        mList = rootView.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // Animations are off, because each load replaces the whole list at once.
        mList.setItemAnimator(null);
        mList.setAdapter(getAdapter());
        mList.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(mList) {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // On KitKat and older, screen readers are told the list is a ListView; newer
                // versions keep RecyclerView's own class name.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    info.setClassName("android.widget.ListView");
                }
            }
        });
        mEmpty = rootView.findViewById(R.id.empty_view);
        mEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the bundle from the last accepted page request.
                run(getArguments());
            }
        });
        // A new page control is placed each time the view is created, and it gets the same page
        // size that run uses.
        getChildFragmentManager().beginTransaction().replace(R.id.pagecontainer, new FragmentPage(getSize()), "page").commit();
        ViewCompat.setAccessibilityDelegate(rootView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                modifyNode(info);
            }
        });
        return rootView;
    }

    /**
     * Requests page b.getLong("page", 1). For categories in favourites mode the URL ends with
     * "&page=1&per_page=24", so the favourites entry plus 24 rows fill 25 slots. b must not be
     * null, and onCreateView must already have run, because mEmpty and mList are used.
     */
    protected void run(Bundle b) {
        mEmpty.setEnabled(false);
        // One slot of the page is taken by the favourites entry when it is shown
        Request request = new Request.Builder().url(getUrl()+"&page="+b.getLong("page", 1)+"&per_page="+(shouldShowFavouriteCategory() && getSize() > 0 ? getSize() - 1 : getSize())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread. If the fragment is detached, nothing
                // is shown, also when it is detached before the UI thread runs this.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getActivity() == null) return;
                        if (shouldShowFavouriteCategory()) {
                            mList.setVisibility(View.GONE);
                        }
                            mEmpty.setVisibility(View.VISIBLE);
                            mEmpty.setEnabled(true);
                            // Yes retries with the same bundle. No in favourites mode drops what
                            // was loaded and shows only the favourites entry; in other modes the
                            // empty view stays as the way to retry.
                            DialogInterface.OnClickListener listener = (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    run(b);
                                } else {
                                    if (shouldShowFavouriteCategory()) {
                                        all.clear();
                                        addFavouriteCategory();
                                        mEmpty.setVisibility(View.GONE);
                                        mList.setVisibility(View.VISIBLE);
                                        mList.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            };
                            new AlertDialog.Builder(getContext())
                                    .setMessage(getErrorMessage())
                                    .setPositiveButton(getString(android.R.string.yes), listener)
                                    .setNegativeButton(getString(android.R.string.no), listener)
                                    .create().show();
                        });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response != null) {
                    String content = null;
                    if (response.body() != null) {
                        try {
                            content = response.body().string();
                            response.body().close();
                        } catch (IOException e) {
                            // A body that fails to read is a failed load.
                            onFailure(call, e);
                            return;
                        }
                    }
                    // If the body is missing, this returns without touching the UI.
                    if (content == null) {
                        return;
                    }
                    if (getActivity() != null) {
                        String result = content;
                        getActivity().runOnUiThread(() -> {
                            if (getActivity() == null) return;
                            String count = response.header("X-WP-TotalPages");
                                // WordPress sends X-WP-TotalPages on list responses. Without it
                                // the reply is treated as a failure and the old list is kept; the
                                // empty view then retries.
                                if (count == null) {
                                    mEmpty.setVisibility(View.VISIBLE);
                                    mEmpty.setEnabled(true);
                                } else {
                                    // Clearing first keeps rows from an earlier page out of the
                                    // new page.
                                    all.clear();
                                    if (shouldShowFavouriteCategory()) {
                                        addFavouriteCategory();
                                    }
                                    try {
                                        JSONArray array = new JSONArray(result);
                                        for (int i = 0; i < array.length(); ++i) {
                                            // Each element must be a JSON object. addToList is the
                                            // subclass hook that builds the row.
                                            addToList((JSONObject) array.get(i));
                                        }
                                        // Reached only if every element parsed; a JSONException
                                        // skips the page count and shows the rows parsed so far
                                        // with the empty view, which retries.
                                        b.putLong("max_pages", Long.parseLong(count));
                                        // b is the bundle that is also stored as arguments, so a
                                        // later reshow of the kept list sends this max_pages back
                                        // as well.
                                        getChildFragmentManager().setFragmentResult("b", b);
                                        mList.getAdapter().notifyDataSetChanged();
                                        // In favourites mode the entry keeps the size above zero,
                                        // so success always runs; otherwise an empty page skips
                                        // success.
                                        if (all.size() > 0) {
                                            success();
                                        }
                                    } catch (JSONException e) {
                                        mList.getAdapter().notifyDataSetChanged();
                                        mEmpty.setVisibility(View.VISIBLE);
                                        mEmpty.setEnabled(true);
                                    }
                                }
                        });
                    }
                }
            }
        });
    }

    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Points at the WordPress REST categories route. _fields limits each object to id, parent,
     * name and description, and run appends the paging parameters with &.
     */
    protected String getDefaultUrl() {
        return "https://blog.example/wp-json/wp/v2/categories/?_fields=id,parent,name,description";
    }
    /**
     * Gives the slots per page, favourites entry included. The same value is the list's initial
     * capacity and the page control's argument.
     */
    protected int getSize() {
        return 25;
    }
}
