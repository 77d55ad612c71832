/*
 * Shows a fixed list of onboarding pages, each binding an illustration resource, a heading and a
 * description into an inflated item_onboarding view through its view holder.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.model.OnboardingItem;

import java.util.List;

public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.OnboardingViewHolder> {

    /**
     * Must be non-null, since getItemCount calls size on it directly.
     */
    private final List<OnboardingItem> onboardingItems;

    public OnboardingAdapter(List<OnboardingItem> onboardingItems) {
        this.onboardingItems = onboardingItems;
    }

    @NonNull
    @Override
    public OnboardingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OnboardingViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_onboarding, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull OnboardingViewHolder holder, int position) {
        // Binding is delegated to the holder, which copies the three fields of the item into its
        // views.
        holder.setOnboardingData(onboardingItems.get(position));
    }

    @Override
    public int getItemCount() {
        return onboardingItems.size();
    }

    static class OnboardingViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgIllustration;
        private final TextView txtHeading;
        private final TextView txtDescription;

        OnboardingViewHolder(@NonNull View itemView) {
            super(itemView);
            imgIllustration = itemView.findViewById(R.id.imgIllustration);
            txtHeading = itemView.findViewById(R.id.txtHeading);
            txtDescription = itemView.findViewById(R.id.txtDescription);
        }

        /**
         * The illustration is applied with setImageResource, so the item supplies a drawable
         * resource id rather than a URL.
         */
        void setOnboardingData(OnboardingItem item) {
            imgIllustration.setImageResource(item.getIllustration());
            txtHeading.setText(item.getHeading());
            txtDescription.setText(item.getDescription());
        }
    }
}
