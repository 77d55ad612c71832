/*
 * Binds a list of lesson videos into numbered rows and handles taps on each row and on its
 * favorite icon. A row's duration comes from a shared cache, then from the video's own value, and
 * otherwise from a background probe that fills the cache and updates the row if it still shows
 * that lesson. Tapping the favorite icon flips the flag and tint at once, then calls the favorite
 * endpoint and restores the old state on an unsuccessful response or a network failure. Paid
 * content is locked when the parent isn't purchased, and a tap then opens a purchase dialog
 * instead of the video player.
 */
package com.galnenex.education.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.activity.PurchaseActivity;
import com.galnenex.education.activity.VideoPlayerActivity;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.FavoriteResponse;
import com.galnenex.education.models.Video;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;
import com.galnenex.education.util.VideoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {

    /**
     * May be null, which getItemCount reports as zero rows; updateData replaces the reference
     * rather than copying the items.
     */
    private List<Video> videoItems;
    /**
     * Combined with subcategoryType to lock rows: they lock only when this is false and the type
     * equals "Paid" ignoring case, so "paid" with false locks and "Free" never locks.
     */
    private boolean isParentPurchased;
    private String subcategoryType;
    /**
     * Maps a video URL to its formatted duration; synchronized because probe threads write to it
     * while the main thread reads it during binding, and it is kept across updateData.
     */
    private final Map<String, String> durationCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Created lazily from the context of the first favorite tap and then shared by every row,
     * which is why the callbacks null-check it before dismissing.
     */
    private LoadingDialog loadingDialog;
    private PreferenceManager preferenceManager;

    public LessonAdapter(List<Video> videoItems, boolean isParentPurchased, String subcategoryType) {
        this.videoItems = videoItems;
        this.isParentPurchased = isParentPurchased;
        this.subcategoryType = subcategoryType;
    }

    @NonNull
    @Override
    public LessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lesson, parent, false);
        return new LessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonViewHolder holder, int position) {
        Video item = videoItems.get(position);
        // The shown index is one-based, so position 0 displays "1".
        holder.tvIndex.setText(String.valueOf(position + 1));
        holder.tvTitle.setText(item.getName());
        
        String videoUrl = item.getVideoUrl();
        // Precedence is a cached probe result, then the video's duration unless it is null or the
        // literal text "null", and otherwise the placeholder plus a probe.
        if (durationCache.containsKey(videoUrl)) {
            holder.tvDuration.setText(durationCache.get(videoUrl));
        } else if (item.getDuration() != null && !item.getDuration().equals("null")) {
            holder.tvDuration.setText(item.getDuration());
        } else {
            holder.tvDuration.setText("--:--");
            
            // Fetch duration in background only if not already cached and not provided by API
            new Thread(() -> {
                // Runs off the main thread; a result of zero or less caches nothing and leaves the
                // placeholder, so the next bind of this lesson probes again.
                long durationMs = VideoUtils.getVideoDuration(videoUrl);
                if (durationMs > 0) {
                    String formattedDuration = VideoUtils.formatDuration(durationMs);
                    durationCache.put(videoUrl, formattedDuration);
                    
                    // Update UI on main thread with a check for position to avoid recycling issues
                    holder.itemView.post(() -> {
                        // The holder may have been recycled for another lesson while probing, so
                        // the text is set only when its position still matches; the cache entry
                        // lets a later bind show the value anyway.
                        if (holder.getAdapterPosition() == position) {
                            holder.tvDuration.setText(formattedDuration);
                        }
                    });
                }
            }).start();
        }

        // Set Favorite state (boolean check)
        int favColor = item.getIsFavorite() ? Color.RED : Color.parseColor("#757575");
        holder.ivFavorite.setImageTintList(ColorStateList.valueOf(favColor));

        // Replaced on every bind, so the listener always acts on the item and position currently
        // shown by this holder.
        holder.ivFavorite.setOnClickListener(v -> {
            if (preferenceManager == null)
                preferenceManager = new PreferenceManager(v.getContext());
            String token = preferenceManager.getApiToken();

            // Without a token nothing is toggled and no request is sent.
            if (token == null) {
                Toast.makeText(v.getContext(), "Please login first", Toast.LENGTH_SHORT).show();
                return;
            }

            // Toggle logic locally for immediate feedback
            boolean oldFavState = item.getIsFavorite();
            item.setIsFavorite(!oldFavState);
            int tempColor = !oldFavState ? Color.RED : Color.parseColor("#757575");
            holder.ivFavorite.setImageTintList(ColorStateList.valueOf(tempColor));

            if (loadingDialog == null)
                loadingDialog = new LoadingDialog(v.getContext());
            loadingDialog.show();
            RetrofitClient.getApiService().favoriteVideo(token, item.getId(), null)
                    .enqueue(new Callback<FavoriteResponse>() {
                        @Override
                        public void onResponse(Call<FavoriteResponse> call,
                                Response<FavoriteResponse> response) {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            // Anything other than a 2xx response with a body counts as failure and
                            // reverts the toggle.
                            if (response.isSuccessful() && response.body() != null) {
                                Toast.makeText(v.getContext(), response.body().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Revert UI on failure
                                item.setIsFavorite(oldFavState);
                                int oldColor = oldFavState ? Color.RED : Color.parseColor("#757575");
                                // Skipped when the holder now shows another lesson; its next bind
                                // reads the reverted item.
                                if (holder.getAdapterPosition() == position)
                                    holder.ivFavorite.setImageTintList(ColorStateList.valueOf(oldColor));
                                Toast.makeText(v.getContext(), "Failed to update favorite",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<FavoriteResponse> call, Throwable t) {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            // Revert UI on failure
                            item.setIsFavorite(oldFavState);
                            int oldColor = oldFavState ? Color.RED : Color.parseColor("#757575");
                            if (holder.getAdapterPosition() == position)
                                holder.ivFavorite.setImageTintList(ColorStateList.valueOf(oldColor));
                            Toast.makeText(v.getContext(), "Network error: " + t.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        });

        // Handle Status Icon (isCompleted boolean check)
        if (item.isCompleted()) {
            // A completed row shows the status icon and a white index on a dark background. An
            // incomplete row hides the icon and greys out the index.
            holder.ivLessonStatus.setVisibility(View.VISIBLE);
            holder.indexView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0B5C91")));
            holder.tvIndex.setTextColor(Color.WHITE);
        } else {
            holder.ivLessonStatus.setVisibility(View.GONE);
            // Only this branch sets the index visible; the completed branch leaves its visibility
            // unchanged.
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.indexView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D1D9E6")));
            holder.tvIndex.setTextColor(Color.parseColor("#757575"));
        }

        // Handle Lock Logic for Paid Content
        boolean isLocked = !isParentPurchased && "Paid".equalsIgnoreCase(subcategoryType);
        // A locked row swaps the favorite icon for the lock icon, so a locked lesson cannot be
        // favorited from the list.
        if (isLocked) {
            holder.ivFavorite.setVisibility(View.GONE);
            holder.ivLockLesson.setVisibility(View.VISIBLE);
        } else {
            holder.ivFavorite.setVisibility(View.VISIBLE);
            holder.ivLockLesson.setVisibility(View.GONE);
        }

        // isLocked is captured from this bind, so the tap sends a locked row to the purchase
        // dialog and an open row to the player with its id, title, URL and last position.
        holder.itemView.setOnClickListener(v -> {
            if (isLocked) {
                showPurchaseDialog(v.getContext());
                return;
            }
            Context context = v.getContext();
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("video_id", item.getId());
            intent.putExtra("lesson_title", item.getName());
            intent.putExtra("video_url", item.getVideoUrl());
            intent.putExtra("last_position", item.getLastPosition());
            context.startActivity(intent);
        });
    }

    /**
     * Builds a cancelable dialog from a custom layout; Cancel only dismisses it, while Purchase
     * dismisses it and then starts PurchaseActivity from the same context.
     */
    private void showPurchaseDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_purchase_dialog, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View btnCancel = dialogView.findViewById(R.id.btnCancel);
        View btnPurchase = dialogView.findViewById(R.id.btnPurchase);

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnPurchase.setOnClickListener(v -> {
            dialog.dismiss();
            context.startActivity(new Intent(context, PurchaseActivity.class));
        });

        dialog.show();
    }

    @Override
    public int getItemCount() {
        return videoItems != null ? videoItems.size() : 0;
    }

    /**
     * Swaps the list and redraws every row; cached durations persist because they are keyed by
     * URL, not by position.
     */
    public void updateData(List<Video> newVideoItems) {
        this.videoItems = newVideoItems;
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row so binding does no further findViewById
     * calls.
     */
    static class LessonViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex, tvTitle, tvDuration;
        ImageView ivFavorite, ivLessonStatus, ivLockLesson;
        View indexView;

        public LessonViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvLessonIndex);
            tvTitle = itemView.findViewById(R.id.tvLessonTitle);
            tvDuration = itemView.findViewById(R.id.tvLessonDuration);
            ivFavorite = itemView.findViewById(R.id.ivFavorite);
            ivLessonStatus = itemView.findViewById(R.id.ivLessonStatus);
            ivLockLesson = itemView.findViewById(R.id.ivLockLesson);
            indexView = itemView.findViewById(R.id.indexContainer);
        }
    }
}
