/*
 * Fills in the post-specific parts of the list FragmentAllCategories runs: the layout, the request
 * URL, how each JSON object becomes a ModelNew, the adapter whose rows open ActivityDetails, a
 * page size of 20 and a heading role for accessibility. FragmentFavouriteNews builds on it with
 * locally stored posts.
 */
package bririrel.blogspot.com.visionsender;

import android.content.Intent;
import android.text.Html;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNews extends FragmentAllCategories {

    public FragmentNews(String url, boolean onlySearch) {
        super(url, onlySearch);
    }

    public FragmentNews() {
    }

    @Override
    protected String getErrorMessage() {
        return getString(R.string.posts_load_error);
    }

    @Override
    protected void modifyNode(AccessibilityNodeInfoCompat info) {
        // The node is announced as a heading only while the host is ActivityMain; elsewhere it is
        // hidden from accessibility services.
        info.setHeading(true);

        if(!(getActivity() instanceof ActivityMain)) {
            info.setVisibleToUser(false);
        }
    }

    protected int getFragmentLayoutId() {
        return R.layout.fragment_news;
    }

    protected void addToList(JSONObject json) throws JSONException {
        // The title arrives as rendered HTML, so Html.fromHtml turns markup and entities into
        // plain text; a missing field throws JSONException to the caller.
        all.add(new ModelNew(json.getInt("id"), Html.fromHtml(json.getJSONObject("title").getString("rendered")).toString(), json.getString("date"), json.getString("link")));
    }

    protected RecyclerView.Adapter<?> getAdapter() {
        return new AdapterNews(all, new OnItemClickListener() {
            @Override
            public void OnItemViewClicked(int position, View view) {
                Intent intent = new Intent(getContext(), ActivityDetails.class);
                ModelNew post = (ModelNew) all.get(position);
                intent.putExtra("url", post.getUrl());
                intent.putExtra("name", post.getName());
                intent.putExtra("date", post.getDate());
                intent.putExtra("id", post.getId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected String getDefaultUrl() {
        // _fields limits each post in the response to the four fields addToList reads.
        return "https://" + "news.example" + "/wp-json/wp/v2/posts/?_fields=id,title,date,link";
    }

    @Override
    protected boolean shouldShowFavouriteCategory() {
        return false;
    }

    @Override
    protected int getSize() {
        // FragmentFavouriteNews also uses this to count pages and size its queries.
        return 20;
    }
}
