/*
 * Shows news rows as their toString text, which it inherits from AdapterTags, in the news row
 * layout. Stable ids come from ModelNew.getId, so the list has to hold ModelNew items.
 */
package bririrel.blogspot.com.visionsender;

import android.view.View;

import java.util.List;

public class AdapterNews extends AdapterTags {
    static class ViewHolder extends AdapterCategories.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public AdapterNews(List objects, OnItemClickListener listener) {
        super(objects, listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_item_news;
    }

    @Override
    public long getItemId(int position) {
        return ((ModelNew) getObjects().get(position)).getId();
    }
}
