/*
 * Shows categories as cards and opens either the audio subcategory screen or the course list,
 * chosen by each category's type. A category counts as unlocked when the adapter was built with
 * forcePurchased or the item itself is purchased. That one value drives both the lock mark and the
 * is_purchase extra. Only one of the two lock views is driven: lockLayout when the layout has it,
 * otherwise ivLock.
 */
package com.galnenex.education.adapter;

import android.content.Context;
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
import com.galnenex.education.activity.CourseListActivity;
import com.galnenex.education.models.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private List<Category> categoryItems;
    /**
     * False unless the two-argument constructor sets it; when true, every row is unlocked
     * regardless of the item.
     */
    private boolean forcePurchased = false;

    public CategoryAdapter(List<Category> items) {
        this.categoryItems = items;
    }

    public CategoryAdapter(List<Category> items, boolean forcePurchased) {
        this.categoryItems = items;
        this.forcePurchased = forcePurchased;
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
        holder.tvSub.setVisibility(View.GONE);

        Glide.with(holder.itemView.getContext())
                .load(item.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);

        // With forcePurchased false and an unpurchased item, isUnlocked is false and the lock
        // shows; with forcePurchased true the row unlocks either way.
        boolean isUnlocked = forcePurchased || item.isPurchased();
        if (holder.lockLayout != null) {
            holder.lockLayout.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
        } else {
            holder.ivLock.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
        }

        holder.itemView.setOnClickListener(v -> {
            // Recomputed at tap time by the same rule as isUnlocked, reading the item's flag
            // again.
            boolean isPurchaseStatus = forcePurchased || item.isPurchased();
            Context context = v.getContext();
            Intent intent;

            // "audio" in any case opens AudioSubcategoryActivity, and any other type, null
            // included, opens CourseListActivity; both screens get the same three extras.
            if ("audio".equalsIgnoreCase(item.getType())) {
                intent = new Intent(context, AudioSubcategoryActivity.class);
            } else {
                intent = new Intent(context, CourseListActivity.class);
            }

            intent.putExtra("category_name", item.getName());
            intent.putExtra("category_id", item.getId());
            intent.putExtra("is_purchase", isPurchaseStatus);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return categoryItems != null ? categoryItems.size() : 0;
    }

    /**
     * Only the list changes; forcePurchased is kept as constructed.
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
