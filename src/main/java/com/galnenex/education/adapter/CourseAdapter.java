/*
 * Shows course entries as cards, each with a title, an author, a cover image and a progress bar
 * with a matching percent label, and opens the course detail screen when a card is tapped. The
 * list passed to the constructor is kept by reference and read on every bind, so whoever changes
 * it must call the notify methods.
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

import com.galnenex.education.R;
import com.galnenex.education.activity.CourseDetailActivity;
import com.galnenex.education.model.CourseItem;

import java.util.List;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    private List<CourseItem> courseItems;

    public CourseAdapter(List<CourseItem> courseItems) {
        this.courseItems = courseItems;
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_course, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        // The position comes from RecyclerView and lies in 0..getItemCount()-1, and that count is
        // read from this same list.
        CourseItem item = courseItems.get(position);

        holder.tvTitle.setText(item.getTitle());
        holder.tvAuthor.setText(item.getAuthor());
        holder.ivImage.setImageResource(item.getImageRes());
        holder.progressBar.setProgress(item.getProgress());
        // The label reuses the same progress value, so a progress of 40 sets the bar to 40 and the
        // text to "40%".
        holder.tvProgressLabel.setText(item.getProgress() + "%");

        // The listener is replaced on each bind, so a recycled card opens the course it shows now.
        // The title and image resource id go out as extras under "course_title" and
        // "course_image".
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(v.getContext(), CourseDetailActivity.class);
            intent.putExtra("course_title", item.getTitle());
            intent.putExtra("course_image", item.getImageRes());
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return courseItems.size();
    }

    /**
     * Looks up the five child views once per inflated card, so binding never searches the layout
     * again.
     */
    static class CourseViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvProgressLabel;
        ImageView ivImage;
        ProgressBar progressBar;

        public CourseViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.courseTitle);
            tvAuthor = itemView.findViewById(R.id.courseAuthor);
            tvProgressLabel = itemView.findViewById(R.id.courseProgressLabel);
            ivImage = itemView.findViewById(R.id.courseImage);
            progressBar = itemView.findViewById(R.id.courseProgressBar);
        }
    }
}
