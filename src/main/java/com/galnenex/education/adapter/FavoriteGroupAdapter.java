/*
 * Lists favorite groups, each shown as a title above a nested list of its items drawn by a
 * UnifiedFavoriteAdapter. When the inner adapter reports that the item at an index was removed,
 * that item is taken out of the group's own list. A group left empty is dropped from the outer
 * list; otherwise only the inner list is refreshed. In both cases the onFavoriteChanged runnable
 * runs. Both levels change the lists held by reference, so the caller's data changes too.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.models.FavoriteGroupResponse;

import java.util.List;

public class FavoriteGroupAdapter extends RecyclerView.Adapter<FavoriteGroupAdapter.ViewHolder> {

    private List<FavoriteGroupResponse.FavoriteGroup> groups;
    private Runnable onFavoriteChanged;

    public FavoriteGroupAdapter(List<FavoriteGroupResponse.FavoriteGroup> groups, Runnable onFavoriteChanged) {
        this.groups = groups;
        this.onFavoriteChanged = onFavoriteChanged;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorite_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FavoriteGroupResponse.FavoriteGroup group = groups.get(position);
        holder.tvGroupTitle.setText(group.getName());
        // A new layout manager and inner adapter are built on every bind, so a recycled row does
        // not keep the items of the group it showed before.
        holder.rvItems.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));

        UnifiedFavoriteAdapter adapter = new UnifiedFavoriteAdapter(group.getItems(), index -> {
            // Read when the callback fires, not at bind, because earlier group removals can shift
            // this row. NO_POSITION means the row is not laid out, and the event is then dropped.
            int adptrPos = holder.getAdapterPosition();
            if (adptrPos != RecyclerView.NO_POSITION) {
                group.getItems().remove(index);
                if (group.getItems().isEmpty()) {
                    // Example: with groups A, B and C, when B loses its last item adptrPos is 1, B
                    // is removed, and the rows from 1 on are told to rebind so they pick up their
                    // new positions.
                    groups.remove(adptrPos);
                    notifyItemRemoved(adptrPos);
                    notifyItemRangeChanged(adptrPos, groups.size());
                } else {
                    if (holder.rvItems.getAdapter() != null) {
                        holder.rvItems.getAdapter().notifyItemRemoved(index);
                        holder.rvItems.getAdapter().notifyItemRangeChanged(index, group.getItems().size());
                    }
                }
                if (onFavoriteChanged != null)
                    onFavoriteChanged.run();
            }
        });
        holder.rvItems.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no bind is attempted.
        return groups != null ? groups.size() : 0;
    }

    /**
     * Swaps in the new list reference and redraws every row, and later removals then act on
     * newGroups.
     */
    public void updateData(List<FavoriteGroupResponse.FavoriteGroup> newGroups) {
        this.groups = newGroups;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGroupTitle;
        RecyclerView rvItems;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvGroupTitle = itemView.findViewById(R.id.tvGroupTitle);
            rvItems = itemView.findViewById(R.id.rvFavoriteVideos);
        }
    }
}
