/*
 * Shows image store thumbnails with a type badge and passes taps to a listener. Each bind loads
 * the thumbnail through Glide and sets the badge text to the item's image type. The badge is shown
 * only for the types Premium and Paid, matched without regard to case. The list is read directly
 * for its size, so it must not be null.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.models.ImageStoreResponse;

import java.util.List;

public class ImageStoreAdapter extends RecyclerView.Adapter<ImageStoreAdapter.ViewHolder> {

    private List<ImageStoreResponse.ImageItem> imageItems;
    private OnItemClickListener listener;

    /**
     * Receives the item bound to the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(ImageStoreResponse.ImageItem item);
    }

    public ImageStoreAdapter(List<ImageStoreResponse.ImageItem> imageItems, OnItemClickListener listener) {
        this.imageItems = imageItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_store, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageStoreResponse.ImageItem item = imageItems.get(position);
        
        // Unlike the graphics adapter, no disk cache strategy is set here, so Glide's default
        // applies.
        Glide.with(holder.itemView.getContext())
                .load(item.getThumbImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivThumbnail);

        // The text is set before the type test, so a hidden badge still holds its type. Each
        // branch sets visibility because a recycled row may still be VISIBLE from an earlier item.
        holder.tvBadge.setText(item.getImageType());
        // Example: "premium" and "PAID" both show the badge with the same background, while "Free"
        // or null hides it, because equalsIgnoreCase returns false for null.
        if ("Premium".equalsIgnoreCase(item.getImageType())) {
            holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_premium);
            holder.tvBadge.setVisibility(View.VISIBLE);
        } else if ("Paid".equalsIgnoreCase(item.getImageType())) {
            holder.tvBadge.setBackgroundResource(R.drawable.bg_badge_premium);
            holder.tvBadge.setVisibility(View.VISIBLE);
        } else {
            holder.tvBadge.setVisibility(View.GONE);
        }

        // The listener is checked when the tap happens, so a null listener makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imageItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        TextView tvBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvBadge = itemView.findViewById(R.id.tvBadge);
        }
    }
}
