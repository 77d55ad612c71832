/*
 * Shows graphic thumbnails loaded through Glide and passes the tapped item to a listener. The list
 * and the listener are fixed at construction, and a null list shows nothing.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galnenex.education.R;
import com.galnenex.education.models.GraphicsResponse;

import java.util.List;

public class GraphicsAdapter extends RecyclerView.Adapter<GraphicsAdapter.VH> {

    /**
     * Receives the item bound to the tapped row.
     */
    public interface OnItemClickListener {
        void onGraphicClick(GraphicsResponse.GraphicItem item);
    }

    private final List<GraphicsResponse.GraphicItem> items;
    private final OnItemClickListener listener;

    public GraphicsAdapter(List<GraphicsResponse.GraphicItem> items, OnItemClickListener l) {
        this.items    = items;
        this.listener = l;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_graphic, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        GraphicsResponse.GraphicItem item = items.get(pos);

        // Glide stores both the fetched and the transformed image in its disk cache, and shows
        // no_image while loading and again if the load fails.
        Glide.with(h.itemView.getContext())
                .load(item.getThumbImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(h.ivGraphic);

        // The listener is checked for null at click time, so an adapter built without one ignores
        // taps.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onGraphicClick(item);
        });
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    public static class VH extends RecyclerView.ViewHolder {
        ImageView ivGraphic;
        VH(@NonNull View v) {
            super(v);
            ivGraphic = v.findViewById(R.id.ivGraphic);
        }
    }
}
