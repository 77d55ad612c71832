/*
 * Shows categories as selectable cards and tracks a selection capped at selectionLimit. Each
 * selection is stored as an id-and-type key, so the same id under two types counts as two distinct
 * choices. Purchased categories are dimmed and cannot be tapped; other taps toggle the key, rebind
 * that row and report the new count to the listener, while a tap past the limit shakes the card,
 * tints it briefly and shows a toast. Callers read the result as parsed ids or as the matching
 * Category objects, and autoSelect can preset the first few.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.models.Category;

import java.util.ArrayList;
import java.util.List;

public class SelectableCategoryAdapter
        extends RecyclerView.Adapter<SelectableCategoryAdapter.SelectableViewHolder> {

    private List<Category> allCategories;
    /**
     * Keys have the form id + "_" + type, for example id 7 with type "course" gives "7_course";
     * list order is the order items were selected.
     */
    private List<String> selectedCategoryKeys = new ArrayList<>();

    private final int selectionLimit;
    private final OnSelectionChangedListener listener;

    public SelectableCategoryAdapter(List<Category> allCategories,
                                     int selectionLimit,
                                     OnSelectionChangedListener listener) {
        this.allCategories = allCategories;
        this.selectionLimit = selectionLimit;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category_selectable, parent, false);

        return new SelectableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull SelectableViewHolder holder,
            int position) {

        Category category = allCategories.get(position);

        holder.tvName.setText(category.getName());

        Glide.with(holder.itemView.getContext())
                .load(category.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivImage);

        String id = category.getId() + "_" + category.getType();
        // Captured once per bind; notifyItemChanged after each toggle rebinds the row, so the next
        // tap sees the updated state.
        boolean isSelected = selectedCategoryKeys.contains(id);

        // ======================
        // CHECK PURCHASED
        // ======================

        if (category.isPurchased()) {

            // Purchased rows return early, before any selection styling, so they keep no check
            // icon and no click handler.
            holder.ivCheck.setVisibility(View.GONE);

            holder.itemView.setAlpha(0.6f);

            // Clearing the listener matters because a recycled holder would otherwise keep the
            // toggle handler of a previously bound category.
            holder.itemView.setOnClickListener(null);

            return;
        }

        // ======================
        // NORMAL CATEGORY
        // ======================

        holder.itemView.setAlpha(1f);
        holder.ivCheck.setVisibility(View.VISIBLE);

        if (isSelected) {
            holder.ivCheck.setImageResource(R.drawable.ic_check_circle);
        } else {
            // Unselected rows show the lock drawable and selected rows the check-circle drawable.
            holder.ivCheck.setImageResource(R.drawable.ic_lock);
        }

        holder.itemView.setOnClickListener(v -> {

            if (isSelected) {

                selectedCategoryKeys.remove(id);
                notifyItemChanged(position);

                if (listener != null) {
                    listener.onSelectionChanged(selectedCategoryKeys.size());
                }

            } else {

                // The limit applies only to adding; removing is always allowed, and a limit of 0
                // rejects every add.
                if (selectedCategoryKeys.size() >= selectionLimit) {
                    // Trigger shake animation
                    android.view.animation.Animation shake = AnimationUtils.loadAnimation(v.getContext(), R.anim.shake_error);
                    v.startAnimation(shake);

                    // Highlight with a light red background while shaking
                    if (v instanceof androidx.cardview.widget.CardView) {
                        androidx.cardview.widget.CardView cardView = (androidx.cardview.widget.CardView) v;
                        // The card's prior color is saved so it can be restored when the shake
                        // ends; kept in the tag, so a tap during the shake does not save the red.
                        if (cardView.getTag() == null) cardView.setTag(cardView.getCardBackgroundColor().getDefaultColor());
                        int originalColor = (int) cardView.getTag();
                        cardView.setCardBackgroundColor(android.graphics.Color.parseColor("#FFCDD2")); // Light red
                        shake.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                            @Override public void onAnimationStart(android.view.animation.Animation animation) {}
                            @Override public void onAnimationRepeat(android.view.animation.Animation animation) {}
                            @Override public void onAnimationEnd(android.view.animation.Animation animation) {
                                cardView.setCardBackgroundColor(originalColor); // Reset color
                            }
                        });
                    }

                    Toast.makeText(
                            v.getContext(),
                            "You can only select " + selectionLimit + " categories",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                // Reached only when the key was absent at bind time, so a single tap does not add
                // a duplicate.
                selectedCategoryKeys.add(id);

                notifyItemChanged(position);

                if (listener != null) {
                    listener.onSelectionChanged(selectedCategoryKeys.size());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return allCategories != null ? allCategories.size() : 0;
    }

    /**
     * Takes the text before the first underscore and parses it as an int, so "7_course" yields 7;
     * order follows selection order, and a non-numeric id throws NumberFormatException.
     */
    public List<Integer> getSelectedCategoryIds() {

        List<Integer> ids = new ArrayList<>();

        for (String key : selectedCategoryKeys) {
            String[] parts = key.split("_");
            ids.add(Integer.parseInt(parts[0]));
        }

        return ids;
    }

    /**
     * Results follow the order of the current category list, not selection order, and keys with no
     * matching category in that list are left out.
     */
    public List<Category> getSelectedCategories() {
        List<Category> result = new ArrayList<>();
        if (allCategories != null) {
            for (Category cat : allCategories) {
                String key = cat.getId() + "_" + cat.getType();
                if (selectedCategoryKeys.contains(key)) {
                    result.add(cat);
                }
            }
        }
        return result;
    }

    /**
     * The selection survives the swap, so any new category whose key matches a stored key appears
     * selected.
     */
    public void updateData(List<Category> categories) {
        this.allCategories = categories;
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection with the first count categories, purchased ones included and without
     * applying selectionLimit; for 10 categories and count 3 it selects indexes 0 to 2, and a
     * count of zero or less leaves it empty.
     */
    public void autoSelect(int count) {
        selectedCategoryKeys.clear();
        if (allCategories != null) {
            for (int i = 0; i < Math.min(allCategories.size(), count); i++) {
                Category cat = allCategories.get(i);
                selectedCategoryKeys.add(cat.getId() + "_" + cat.getType());
            }
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedCategoryKeys.size());
        }
    }

    static class SelectableViewHolder
            extends RecyclerView.ViewHolder {

        ImageView ivImage;
        TextView tvName;
        ImageView ivCheck;
        androidx.cardview.widget.CardView cardView;

        public SelectableViewHolder(@NonNull View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.ivCategoryImage);
            tvName = itemView.findViewById(R.id.tvCategoryName);
            ivCheck = itemView.findViewById(R.id.ivCheck);

            // Assigned only when the row root is a CardView; otherwise the field stays null.
            if (itemView instanceof androidx.cardview.widget.CardView) {
                cardView = (androidx.cardview.widget.CardView) itemView;
            }
        }
    }

    /**
     * Called with the selection size after every toggle and after autoSelect.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }
}
