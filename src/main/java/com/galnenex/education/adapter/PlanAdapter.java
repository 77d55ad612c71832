/*
 * Lists subscription plans as cards with name, price, course count, validity and a remotely loaded
 * image, and reports the chosen plan to a listener when its select button is tapped. The plan list
 * can be swapped through updateData, and a null list shows nothing.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.models.Plan;

import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    private List<Plan> planList;
    private OnPlanSelectedListener listener;

    public interface OnPlanSelectedListener {
        void onPlanSelected(Plan plan);
    }

    public PlanAdapter(List<Plan> planList, OnPlanSelectedListener listener) {
        this.planList = planList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_plan, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        Plan plan = planList.get(position);
        holder.tvPlanName.setText(plan.getName());
        // Labels are built by concatenation, so a price of 499 and 30 days show as "₹499" and "30
        // Days Validity".
        holder.tvPlanPrice.setText("₹" + plan.getPrice());
        holder.tvPlanCourses.setText("Access to " + plan.getCourseCount() + " Courses");
        holder.tvPlanValidity.setText(plan.getDays() + " Days Validity");

        // Glide shows the no_image drawable while loading and also when the URL fails to load.
        Glide.with(holder.itemView.getContext())
                .load(plan.getImageUrl())
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(holder.ivPlanImage);

        // The listener may be null, in which case the tap does nothing; otherwise it receives the
        // plan captured at this bind.
        holder.btnSelect.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlanSelected(plan);
            }
        });
    }

    @Override
    public int getItemCount() {
        return planList != null ? planList.size() : 0;
    }

    /**
     * Replaces the reference and redraws every card.
     */
    public void updateData(List<Plan> newPlanList) {
        this.planList = newPlanList;
        notifyDataSetChanged();
    }

    static class PlanViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPlanImage;
        TextView tvPlanName, tvPlanPrice, tvPlanCourses, tvPlanValidity;
        AppCompatButton btnSelect;

        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPlanImage = itemView.findViewById(R.id.ivPlanImage);
            tvPlanName = itemView.findViewById(R.id.tvPlanName);
            tvPlanPrice = itemView.findViewById(R.id.tvPlanPrice);
            tvPlanCourses = itemView.findViewById(R.id.tvPlanCourses);
            tvPlanValidity = itemView.findViewById(R.id.tvPlanValidity);
            btnSelect = itemView.findViewById(R.id.btnSelectPlan);
        }
    }
}
