/*
 * Shows each row as a single text view filled with the item's toString. Click handling and the
 * ModelCategory-based ids are inherited from AdapterCategories.
 */
package bririrel.blogspot.com.visionsender;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdapterTags extends AdapterCategories {
    static class ViewHolder extends AdapterCategories.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public AdapterTags(List objects, OnItemClickListener listener) {
        super(objects, listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_item_tags;
    }

    /**
     * The cast needs the root view of the row layout to be a TextView itself.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(getObjects().get(position).toString());
    }
}
