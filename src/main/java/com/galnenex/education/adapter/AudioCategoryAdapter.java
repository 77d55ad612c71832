/*
 * Shows audio categories as cards with a name and an image loaded by Glide, and opens
 * AudioSubcategoryActivity for the tapped card. Each card's lock marks follow only the category's
 * own purchased flag, which is also passed on as is_purchase.
 */
package com.galnenex.education.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.activity.AudioSubcategoryActivity;
import com.galnenex.education.models.Category;

import java.util.List;

public class AudioCategoryAdapter extends RecyclerView.Adapter<AudioCategoryAdapter.CategoryViewHolder> {

    private List<Category> categoryItems;

    public AudioCategoryAdapter(List<Category> categoryItems) {
        this.categoryItems = categoryItems;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Category item = categoryItems.get(position);
        holder.tvTitle.setText(item.getName());
        // The subtitle view of the shared category layout is always hidden here.
        holder.tvSub.setVisibility(View.GONE);

        // no_image shows both while the image loads and when the URL fails to load.
        Glide.with(holder.itemView.getContext())
                .load(item.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);

        // ivLock is used without a check while lockLayout is checked for null, so the layout must
        // hold ivLock but may leave out lockLayout; when both exist they show and hide together.
        holder.ivLock.setVisibility(item.isPurchased() ? View.GONE : View.VISIBLE);

        if (holder.lockLayout != null) {
            holder.lockLayout.setVisibility(item.isPurchased() ? View.GONE : View.VISIBLE);
        }

        // The tap reads the item captured at bind time and passes its name, id and purchased flag
        // to the next screen.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), AudioSubcategoryActivity.class);
            intent.putExtra("category_name", item.getName());
            intent.putExtra("category_id", item.getId());
            intent.putExtra("is_purchase", item.isPurchased());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return categoryItems != null ? categoryItems.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void updateData(List<Category> newList) {
        this.categoryItems = newList;
        notifyDataSetChanged();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSub;
        ImageView ivImage, ivLock;
        View lockLayout;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.categoryTitle);
            tvSub = itemView.findViewById(R.id.categorySub);
            ivImage = itemView.findViewById(R.id.categoryImage);
            ivLock = itemView.findViewById(R.id.ivLock);
            lockLayout = itemView.findViewById(R.id.lockLayout);
        }
    }
}
