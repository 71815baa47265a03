/*
 * Lists WordPress tags with the same paging, retry and result-passing flow as the categories
 * fragment, changing only the hooks: the tags endpoint, 100 rows per page, rows of type 1,
 * tag-specific error text and layout, and AdapterTags for display. The favourites entry is never
 * added, so per_page is the full 100 and a failed load never hides the list.
 */
package bririrel.blogspot.com.visionsender;

import android.content.Intent;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAllTags extends FragmentAllCategories {
    public FragmentAllTags(List all, boolean search) {
        super(all, search);
    }
    public FragmentAllTags(List all) {
        super(all);
    }
    public FragmentAllTags() {
        this(null);
    }
    @Override
    protected RecyclerView.Adapter<?> getAdapter() {
        // Navigates the same way as a category click: ActivityCategory gets url, name, type and
        // id, and a host other than ActivityMain is finished first.
        return new AdapterTags(all, (position, view) -> {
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

    @Override
    protected String getErrorMessage() {
        return getString(R.string.tags_load_error);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_all_tags;
    }

    protected void addToList(JSONObject item) throws JSONException {
        if (item != null) {
            // Type 1 separates these rows from categories, which use 0, when it is passed on as
            // the type extra.
            all.add(new ModelCategory(item.getInt("id"), item.getString("name"), item.getString("description"), (byte)1));
        }
    }

    protected void modifyNode(AccessibilityNodeInfoCompat node) {
        node.setHeading(true);
    }

    public void onDestroyView() {
        super.onDestroyView();
    }
    protected String getDefaultUrl() {
        return "https://blog.example/wp-json/wp/v2/tags/?_fields=id,parent,name,description";
    }
    protected int getSize() {
        return 100;
    }
    /**
     * Keeps the favourites entry out; with getSize at 100, each request asks for per_page=100.
     */
    protected boolean shouldShowFavouriteCategory() {
        return false;
    }
}
