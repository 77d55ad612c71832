/*
 * Fills a RecyclerView of subcategory cards from a list of Subcategory models, loading each image
 * with Glide and choosing lock and progress visibility from the parent purchase flag and the
 * item's type. The purchase flag is fixed at construction and applies to every row; only the list
 * can be swapped later through updateData. Tapping a card opens CourseDetailActivity with the
 * subcategory's id, name, image URL and type, plus that shared purchase flag.
 */
package com.galnenex.education.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.activity.CourseDetailActivity;
import com.galnenex.education.models.Subcategory;

import java.util.List;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder> {

    /**
     * Held by reference, not copied, so later changes to the caller's list show up on the next
     * bind; a null list yields zero rows through getItemCount.
     */
    private List<Subcategory> subcategories;
    /**
     * Set once for the whole adapter; when true every row is shown unlocked regardless of its own
     * type.
     */
    private boolean isParentPurchased;

    public SubcategoryAdapter(List<Subcategory> subcategories, boolean isParentPurchased) {
        this.subcategories = subcategories;
        this.isParentPurchased = isParentPurchased;
    }

    @NonNull
    @Override
    public SubcategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView can attach the row itself while the parent's
        // layout params still apply to it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subcategory, parent, false);
        return new SubcategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryViewHolder holder, int position) {
        Subcategory subcategory = subcategories.get(position);
        holder.tvName.setText(subcategory.getName());
        holder.tvInstructor.setText(subcategory.getInstructorName());

        // The same drawable is shown while the image loads and when loading fails.
        Glide.with(holder.itemView.getContext())
                .load(subcategory.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);

        // Three cases: a purchased parent hides the lock for every item; otherwise a type of
        // "Paid", compared case-insensitively with null counted as not paid, shows the lock; any
        // other type is unlocked. Every branch hides tvStartPrompt.
        if (isParentPurchased) {
            holder.ivLock.setVisibility(View.GONE);
            holder.lockContainer.setVisibility(View.GONE);
            if (subcategory.getProgress() > 0) {
                holder.llProgress.setVisibility(View.VISIBLE);
                holder.tvStartPrompt.setVisibility(View.GONE);
                // The bar takes the truncated value while the label rounds, so a progress of 42.6
                // sets the bar to 42 but shows "43%".
                holder.pbProgress.setProgress((int) subcategory.getProgress());
                holder.tvProgressPercent.setText(String.format("%.0f%%", subcategory.getProgress()));
            } else {
                // Progress of zero or less is labelled with the literal "0%" rather than
                // formatted.
                holder.pbProgress.setProgress((int) subcategory.getProgress());
                holder.tvProgressPercent.setText("0%");
                holder.tvStartPrompt.setVisibility(View.GONE);
            }
        } else if (subcategory.getType() != null && subcategory.getType().equalsIgnoreCase("Paid")) {
            // Paid items under an unpurchased parent still get their progress bar and percentage
            // filled in, alongside the visible lock container.
            holder.ivLock.setVisibility(View.VISIBLE);
            holder.tvProgressPercent.setText(String.format("%.0f%%", subcategory.getProgress()));
            holder.pbProgress.setProgress((int) subcategory.getProgress());
            holder.tvStartPrompt.setVisibility(View.GONE);
            holder.lockContainer.setVisibility(View.VISIBLE);
        } else {
            holder.tvStartPrompt.setVisibility(View.GONE);
            holder.ivLock.setVisibility(View.GONE);
            holder.lockContainer.setVisibility(View.GONE);
            if (subcategory.getProgress() > 0) {
                holder.llProgress.setVisibility(View.VISIBLE);
                holder.tvStartPrompt.setVisibility(View.GONE);
                holder.pbProgress.setProgress((int) subcategory.getProgress());
                holder.tvProgressPercent.setText(String.format("%.0f%%", subcategory.getProgress()));
            } else {
                holder.pbProgress.setProgress((int) subcategory.getProgress());
                holder.tvProgressPercent.setText("0%");
            }
        }

        // The lambda captures this bind's subcategory, and every bind installs a new listener, so
        // a recycled holder always opens the item it currently shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CourseDetailActivity.class);
            intent.putExtra("subcategory_id", subcategory.getId());
            intent.putExtra("subcategory_name", subcategory.getName());
            intent.putExtra("subcategory_image", subcategory.getImageUrl());
            intent.putExtra("subcategory_type", subcategory.getType());
            // Sends the adapter-wide flag, not anything derived from the item's own type.
            intent.putExtra("is_purchase", isParentPurchased);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return subcategories != null ? subcategories.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every row; because notifyDataSetChanged reports no
     * specific changes, RecyclerView cannot animate individual inserts or removals.
     */
    public void updateData(List<Subcategory> newSubcategories) {
        this.subcategories = newSubcategories;
        notifyDataSetChanged();
    }

    /**
     * Resolves the row's child views once per inflated row so each bind skips findViewById.
     */
    static class SubcategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvInstructor, tvProgressPercent, tvStartPrompt;
        ImageView ivImage, ivLock;
        View llProgress, lockContainer;
        ProgressBar pbProgress;

        public SubcategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.subCategoryName);
            tvInstructor = itemView.findViewById(R.id.tvInstructorName);
            tvProgressPercent = itemView.findViewById(R.id.tvProgressPercent);
            tvStartPrompt = itemView.findViewById(R.id.tvStartPrompt);
            ivImage = itemView.findViewById(R.id.subCategoryImage);
            ivLock = itemView.findViewById(R.id.ivLockSub);
            llProgress = itemView.findViewById(R.id.llProgressContainer);
            lockContainer = itemView.findViewById(R.id.lockContainer);
            pbProgress = itemView.findViewById(R.id.pbCourseProgress);
        }
    }
}
