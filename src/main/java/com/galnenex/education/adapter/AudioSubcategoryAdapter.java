/*
 * Lists audio subcategories with a name, an instructor, an image, progress and a lock, and opens
 * AudioListActivity on tap. The lock depends on two inputs: the parent category's purchased flag,
 * fixed at construction, and each item's type. A purchased parent unlocks every row; otherwise
 * only rows of type "Paid" show the lock. The next screen receives the parent flag as is_purchase,
 * not the row's lock state, along with the row's own type.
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
import com.galnenex.education.activity.AudioListActivity;
import com.galnenex.education.models.Subcategory;

import java.util.List;

public class AudioSubcategoryAdapter extends RecyclerView.Adapter<AudioSubcategoryAdapter.SubcategoryViewHolder> {

    private List<Subcategory> subcategories;
    /**
     * Set only by the constructor; updateData does not change it.
     */
    private boolean isParentPurchased = false;

    public AudioSubcategoryAdapter(List<Subcategory> subcategories, boolean isParentPurchased) {
        this.subcategories = subcategories;
        this.isParentPurchased = isParentPurchased;
    }

    @NonNull
    @Override
    public SubcategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subcategory, parent, false);
        return new SubcategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubcategoryViewHolder holder, int position) {
        Subcategory item = subcategories.get(position);
        holder.tvName.setText(item.getName());
        holder.tvInstructor.setText(item.getInstructorName());

        Glide.with(holder.itemView.getContext())
                .load(item.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);

        // When the parent was bought, no row is locked, whatever its type.
        if (isParentPurchased) {
            holder.ivLock.setVisibility(View.GONE);
            holder.lockContainer.setVisibility(View.GONE);
            // Progress above zero shows the progress row. The bar truncates while the label
            // rounds, so 42.6 sets the bar to 42 and the label to "43%".
            if (item.getProgress() > 0) {
                holder.llProgress.setVisibility(View.VISIBLE);
                holder.tvStartPrompt.setVisibility(View.GONE);
                holder.pbProgress.setProgress((int) item.getProgress());
                holder.tvProgressPercent.setText(String.format("%.0f%%", item.getProgress()));
            } else {
                // At zero or below, the label is fixed at "0%" while the bar still gets the cast
                // value, and this branch leaves llProgress's visibility as it was.
                holder.pbProgress.setProgress((int) item.getProgress());
                holder.tvProgressPercent.setText("0%");
                holder.tvStartPrompt.setVisibility(View.GONE);
            }
        } else {
            // A null type never locks, while "paid" in any case does; locked rows still show the
            // stored progress.
            if (item.getType() != null && item.getType().equalsIgnoreCase("Paid")) {
                holder.ivLock.setVisibility(View.VISIBLE);
                holder.tvProgressPercent.setText(String.format("%.0f%%", item.getProgress()));
                holder.pbProgress.setProgress((int) item.getProgress());
                holder.tvStartPrompt.setVisibility(View.GONE);
                holder.lockContainer.setVisibility(View.VISIBLE);
            } else {
                // A free row under an unpurchased parent gets the same progress handling as the
                // purchased case.
                holder.tvStartPrompt.setVisibility(View.GONE);
                holder.ivLock.setVisibility(View.GONE);
                holder.lockContainer.setVisibility(View.GONE);
                if (item.getProgress() > 0) {
                    holder.llProgress.setVisibility(View.VISIBLE);
                    holder.tvStartPrompt.setVisibility(View.GONE);
                    holder.pbProgress.setProgress((int) item.getProgress());
                    holder.tvProgressPercent.setText(String.format("%.0f%%", item.getProgress()));
                } else {
                    holder.pbProgress.setProgress((int) item.getProgress());
                    holder.tvProgressPercent.setText("0%");
                }
            }
        }

        // Locked rows open the list too; the lock changes only what this row shows.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), AudioListActivity.class);
            intent.putExtra("subcategory_id", item.getId());
            intent.putExtra("subcategory_name", item.getName());
            intent.putExtra("subcategory_thumb", item.getImageUrl());
            intent.putExtra("subcategory_type", item.getType());
            intent.putExtra("is_purchase", isParentPurchased);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return subcategories != null ? subcategories.size() : 0;
    }

    /**
     * Replaces the list reference and rebinds every row; isParentPurchased is kept.
     */
    public void updateData(List<Subcategory> newList) {
        this.subcategories = newList;
        notifyDataSetChanged();
    }

    /**
     * Caches child views once per inflated row; tvStartPrompt is looked up here, but every bind
     * path above hides it.
     */
    static class SubcategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvInstructor, tvProgressPercent, tvStartPrompt;
        ImageView ivImage, ivLock;
        View lockContainer, llProgress;
        ProgressBar pbProgress;

        public SubcategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.subCategoryName);
            tvInstructor = itemView.findViewById(R.id.tvInstructorName);
            tvProgressPercent = itemView.findViewById(R.id.tvProgressPercent);
            tvStartPrompt = itemView.findViewById(R.id.tvStartPrompt);
            ivImage = itemView.findViewById(R.id.subCategoryImage);
            ivLock = itemView.findViewById(R.id.ivLockSub);
            lockContainer = itemView.findViewById(R.id.lockContainer);
            llProgress = itemView.findViewById(R.id.llProgressContainer);
            pbProgress = itemView.findViewById(R.id.pbCourseProgress);
        }
    }
}
