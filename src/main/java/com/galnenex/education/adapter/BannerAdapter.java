/*
 * Shows banner images loaded with Glide, hides the item's title and subtitle views, and on a tap
 * opens the banner's link in whatever app handles it. A banner with a null or empty link does
 * nothing on tap.
 */
package com.galnenex.education.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.models.Banner;

import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    private List<Banner> bannerItems;

    public BannerAdapter(List<Banner> bannerItems) {
        this.bannerItems = bannerItems;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        Banner item = bannerItems.get(position);

        // Only the image is shown; both text views are hidden on every bind, so recycling cannot
        // bring them back.
        holder.tvTitle.setVisibility(View.GONE);
        holder.tvSub.setVisibility(View.GONE);

        // Load image using Glide
        Glide.with(holder.itemView.getContext())
                .load(item.getBannerUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivBanner);

        // Handle click to open link
        holder.itemView.setOnClickListener(v -> {
            // The link is read at tap time from the item captured at bind.
            String url = item.getLink();
            if (url != null && !url.isEmpty()) {
                // Any non-empty string is parsed and sent as ACTION_VIEW. If no app handles the
                // URI, the tap does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    holder.itemView.getContext().startActivity(intent);
                } catch (android.content.ActivityNotFoundException ignored) {
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero banners.
        return bannerItems != null ? bannerItems.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every banner.
     */
    public void updateData(List<Banner> newBannerItems) {
        this.bannerItems = newBannerItems;
        notifyDataSetChanged();
    }

    /**
     * Caches item_banner's title, subtitle and image views once per inflated row.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSub;
        ImageView ivBanner;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.bannerTitle);
            tvSub = itemView.findViewById(R.id.bannerSub);
            ivBanner = itemView.findViewById(R.id.bannerImage);
        }
    }
}
