/*
 * Shows a mixed list of favorite videos and audios, inflating a lesson layout for items flagged as
 * video and an audio layout for all others, and opens the matching player activity on tap.
 * Durations come from an in-memory cache, then the item's own value, then a background lookup
 * whose result is cached and posted back to the row. The heart icon flips the favorite flag
 * locally, sends the toggle to the API with the stored token, and on unfavorite reports the row's
 * current position to an optional listener. The adapter never removes items itself; that is left
 * to the listener's owner.
 */
package com.galnenex.education.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.activity.AudioPlayerActivity;
import com.galnenex.education.activity.VideoPlayerActivity;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.FavoriteItem;
import com.galnenex.education.models.FavoriteResponse;
import com.galnenex.education.util.PreferenceManager;
import com.galnenex.education.util.VideoUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnifiedFavoriteAdapter extends RecyclerView.Adapter<UnifiedFavoriteAdapter.ViewHolder> {

    /**
     * Held by reference and may be null, which getItemCount treats as an empty list.
     */
    private List<FavoriteItem> items;
    // Written by lookup threads and read by binds, so it is synchronized.
    private final Map<String, String> durationCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Optional; when null, unfavoriting only changes the icon and flag and no row is removed.
     */
    private OnItemRemovedListener onRemoveListener;
    /**
     * Created lazily on the first heart tap from that view's context, then reused for all later
     * taps.
     */
    private PreferenceManager preferenceManager;

    public interface OnItemRemovedListener {
        void onItemRemoved(int position);
    }

    /**
     * Delegates with a null listener, so this form never triggers removal callbacks.
     */
    public UnifiedFavoriteAdapter(List<FavoriteItem> items) {
        this(items, null);
    }

    public UnifiedFavoriteAdapter(List<FavoriteItem> items, OnItemRemovedListener listener) {
        this.items = items;
        this.onRemoveListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // View type 0 means video and uses item_lesson; every other value uses item_audio, and the
        // ViewHolder uses the same number to pick its view ids.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Only an isVideo of exactly 1 counts as video; 0 or any other value maps to the audio
        // layout.
        return items.get(position).getIsVideo() == 1 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FavoriteItem item = items.get(position);
        holder.tvTitle.setText(item.getName());
        
        // The URL doubles as the duration cache key, so two favorites with the same URL share one
        // looked-up duration.
        String urlToUse = (item.getIsVideo() == 1) ? item.getVideoUrl() : item.getAudioUrl();
        if (durationCache.containsKey(urlToUse)) {
            holder.tvDuration.setText(durationCache.get(urlToUse));
        } else if (item.getDuration() != null && !item.getDuration().equals("null") && !item.getDuration().isEmpty()) {
            holder.tvDuration.setText(item.getDuration());
        } else {
            holder.tvDuration.setText("--:--");
            // Runs a fresh thread per bind of an uncached row; scrolling the same row back into
            // view before a lookup finishes starts another one.
            new Thread(() -> {
                long durationMs = VideoUtils.getVideoDuration(urlToUse);
                // Only positive durations are cached and shown, so a failed or zero lookup leaves
                // "--:--" and is retried on the next bind.
                if (durationMs > 0) {
                    String formattedDuration = VideoUtils.formatDuration(durationMs);
                    durationCache.put(urlToUse, formattedDuration);
                    holder.itemView.post(() -> {
                        // The holder may have been recycled for another row while the lookup ran;
                        // comparing its current adapter position with the bound position keeps a
                        // late result from landing on the wrong item.
                        if (holder.getAdapterPosition() == position) {
                            holder.tvDuration.setText(formattedDuration);
                        }
                    });
                }
            }).start();
        }

        // Numbering is one-based: the first row shows 1.
        holder.tvIndex.setText(String.valueOf(position + 1));
        
        // Sync favorite icon
        int color = item.isFavorite() ? Color.RED : Color.parseColor("#757575");
        holder.ivFavorite.setImageTintList(ColorStateList.valueOf(color));

        // Completed items show the status icon and the completed badge tint with white index text.
        // Both views are null-checked in case a layout lacks them.
        if (item.isCompleted()) {
            if (holder.ivStatus != null) holder.ivStatus.setVisibility(View.VISIBLE);
            if (holder.indexContainer != null) {
                holder.indexContainer.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#0B5C91")));
                holder.tvIndex.setTextColor(Color.WHITE);
            }
        } else {
            if (holder.ivStatus != null) holder.ivStatus.setVisibility(View.GONE);
            if (holder.indexContainer != null) {
                holder.indexContainer.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D1D9E6")));
                holder.tvIndex.setTextColor(Color.parseColor("#757575"));
            }
        }

        holder.ivFavorite.setOnClickListener(v -> {
            // Uses the tapped view's context, so no context needs to be passed to the adapter.
            if (preferenceManager == null) preferenceManager = new PreferenceManager(v.getContext());
            String token = preferenceManager.getApiToken();
            
            // Without a token the tap does nothing: no local toggle and no request.
            if (token != null) {
                boolean isFav = item.isFavorite();
                // The flag and tint flip before the request is sent, and the empty callbacks below
                // leave them unchanged whatever the server replies.
                item.setFavorite(!isFav);
                holder.ivFavorite.setImageTintList(ColorStateList.valueOf(!isFav ? Color.RED : Color.parseColor("#757575")));
                
                // For an isVideo of 1 only videoId is sent and for 0 only audioId; the unused one
                // goes to the API as null.
                Integer videoId = item.getIsVideo() == 1 ? Integer.valueOf(item.getId()) : null;
                Integer audioId = item.getIsVideo() == 0 ? Integer.valueOf(item.getId()) : null;
                Call<FavoriteResponse> call = RetrofitClient.getApiService().favoriteVideo(token, videoId, audioId);
                call.enqueue(new Callback<FavoriteResponse>() {
                    @Override
                    public void onResponse(Call<FavoriteResponse> call, Response<FavoriteResponse> response) {}
                    @Override
                    public void onFailure(Call<FavoriteResponse> call, Throwable t) {}
                });

                // Removal is reported only when the item was a favorite before the tap, that is,
                // when it is being unfavorited.
                if (isFav && onRemoveListener != null) {
                    // Reads the holder's live position rather than the bound one, since earlier
                    // removals may have shifted rows. NO_POSITION means the holder is no longer
                    // tied to a row, and then no callback is made.
                    int currentPos = holder.getAdapterPosition();
                    if (currentPos != RecyclerView.NO_POSITION) {
                        onRemoveListener.onItemRemoved(currentPos);
                    }
                }
            }
        });

        // Video and audio items open different players with different extra keys, but both pass
        // the saved playback position and the current favorite flag, which reflects any heart
        // toggle made before the tap.
        holder.itemView.setOnClickListener(v -> {
            Context context = v.getContext();
            if (item.getIsVideo() == 1) {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("video_id", item.getId());
                intent.putExtra("lesson_title", item.getName());
                intent.putExtra("video_url", item.getVideoUrl());
                intent.putExtra("last_position", item.getLastPosition());
                intent.putExtra("is_favorite", item.isFavorite());
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, AudioPlayerActivity.class);
                intent.putExtra("audio_id", item.getId());
                intent.putExtra("audio_url", item.getAudioUrl());
                intent.putExtra("audio_title", item.getName());
                intent.putExtra("thumbnail_url", item.getThumbUrl());
                intent.putExtra("last_position", item.getLastPosition());
                intent.putExtra("is_favorite", item.isFavorite());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    /**
     * One holder class serves both layouts; viewType decides which view ids are looked up, and
     * index container and favorite icon use the same ids in both.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDuration, tvIndex;
        ImageView ivFavorite, ivStatus;
        View indexContainer;

        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            indexContainer = itemView.findViewById(R.id.indexContainer);
            if (viewType == 0) {
                tvTitle = itemView.findViewById(R.id.tvLessonTitle);
                tvDuration = itemView.findViewById(R.id.tvLessonDuration);
                tvIndex = itemView.findViewById(R.id.tvLessonIndex);
                ivFavorite = itemView.findViewById(R.id.ivFavorite);
                ivStatus = itemView.findViewById(R.id.ivLessonStatus);
            } else {
                tvTitle = itemView.findViewById(R.id.tvAudioTitle);
                tvDuration = itemView.findViewById(R.id.tvAudioDuration);
                tvIndex = itemView.findViewById(R.id.tvAudioIndex);
                ivFavorite = itemView.findViewById(R.id.ivFavorite);
                ivStatus = itemView.findViewById(R.id.ivAudioStatus);
            }
        }
    }
}
