/*
 * Shows news rows exactly as AdapterNews does, with only the row layout swapped; binding, ids and
 * click handling are inherited.
 */
package bririrel.blogspot.com.visionsender;

import android.view.View;

import java.util.List;

public class AdapterFavouriteNews extends AdapterNews {
    static class ViewHolder extends AdapterNews.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public AdapterFavouriteNews(List objects, OnItemClickListener listener) {
        super(objects, listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_item_favourite_news;
    }
}
