/*
 * Binds a list of ModelCategory rows to a RecyclerView, showing each row's name and, when present,
 * its description. Each row click goes to the OnItemClickListener with the row's position, and
 * stable ids come from each item's getId. Subclasses change the row layout through getLayoutId,
 * and change binding or ids by overriding. The list is stored as given, so the owner edits it in
 * place and then calls notifyDataSetChanged.
 */
package bririrel.blogspot.com.visionsender;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AdapterCategories extends RecyclerView.Adapter {
    private final List objects;
    private final OnItemClickListener listener;

    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public AdapterCategories(List objects, OnItemClickListener listener) {
        this.objects = objects;
        this.listener = listener;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls, so getItemId
        // has to give each row its own id.
        setHasStableIds(true);
    }

    protected int getLayoutId() {
        return R.layout.fragment_item_categories;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false));
        // The position is read when the click happens, not when the holder is made, so a recycled
        // holder reports the row it shows now.
        holder.itemView.setOnClickListener(view -> listener.OnItemViewClicked(holder.getAdapterPosition(), view));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ModelCategory item = (ModelCategory) getObjects().get(position);
        TextView name = holder.itemView.findViewById(R.id.name);
        name.setText(item.getName());
        TextView description = holder.itemView.findViewById(R.id.description);
        // Only null hides the description; an empty string keeps the view visible with no text.
        if (item.getDescription() == null) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(item.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public long getItemId(int position) {
        return ((ModelCategory) getObjects().get(position)).getId();
    }

    protected List getObjects() {
        return objects;
    }
}
