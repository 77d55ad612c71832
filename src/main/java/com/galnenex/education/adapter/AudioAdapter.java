/*
 * Shows a numbered list of audio items, each with a title, a duration, a completion mark, a
 * favorite heart and a lock. One paid-and-purchased decision, fixed at construction, applies to
 * every row. Locked rows hide the heart and open a purchase dialog on tap, while unlocked rows
 * open AudioPlayerActivity. A missing duration is probed on a background thread and kept in a
 * shared cache, which later binds read before the model's own value. A favorite tap updates the
 * model and the tint at once, calls the server, and undoes both if the call does not succeed.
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
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.activity.AudioPlayerActivity;
import com.galnenex.education.activity.PurchaseActivity;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Audio;
import com.galnenex.education.models.FavoriteResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {

    /**
     * The backing list, replaced by updateData; a null list counts as zero rows in getItemCount.
     */
    private List<Audio> audios;
    /**
     * Set, with subcategoryType, only by the constructor, so every row shares one lock decision
     * and updateData does not change it.
     */
    private boolean isPurchased = false;
    private String subcategoryType;
    
    /**
     * Both helpers stay null until the first favorite tap, are then built from that view's
     * context, and are reused for later taps.
     */
    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;

        /**
         * Formatted durations from background probes, keyed by audio URL. Entries are never
         * removed, so they survive updateData. Probe threads write it while binds read it, so
         * it is synchronized.
         */
        private final java.util.Map<String, String> durationCache = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

        

        /**
         * Keeps the caller's list by reference; a null subcategoryType counts as not paid.
         */
        public AudioAdapter(List<Audio> audios, boolean isPurchased, String subcategoryType) {

            this.audios = audios;

            this.isPurchased = isPurchased;

            this.subcategoryType = subcategoryType;

        }

    

        @NonNull

        @Override

        public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflated with the parent for layout params but not attached, because RecyclerView
            // attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);

            return new AudioViewHolder(view);

        }

    

        @Override

        public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {

            Audio audio = audios.get(position);

            // The index is one-based: the row at position 2 shows "3".
            holder.tvIndex.setText(String.valueOf(position + 1));

            holder.tvTitle.setText(audio.getName());

            

            String url = audio.getAudioUrl();

            // Duration source order is cache first, then the model's string, then a probe; a model
            // value that is null, the text "null" or empty counts as missing.
            if (durationCache.containsKey(url)) {

                holder.tvDuration.setText(durationCache.get(url));

            } else if (audio.getDuration() != null && !audio.getDuration().equals("null") && !audio.getDuration().isEmpty()) {

                holder.tvDuration.setText(audio.getDuration());

            } else {

                // The placeholder stays if the probe returns zero or less, and nothing is cached
                // then, so a later bind of the same item probes again.
                holder.tvDuration.setText("--:--");

                // One thread is started per bind of an uncached item, so scrolling back to it
                // before its probe finishes starts another.
                new Thread(() -> {

                    long durationMs = com.galnenex.education.util.VideoUtils.getVideoDuration(url);

                    if (durationMs > 0) {

                        String formattedDuration = com.galnenex.education.util.VideoUtils.formatDuration(durationMs);

                        durationCache.put(url, formattedDuration);

                        // Views may only be touched on the main thread, so the result is posted to
                        // the row's view.
                        holder.itemView.post(() -> {

                            // The holder may have been recycled for another row during the probe;
                            // the text is set only if it still sits at the position captured at
                            // bind time.
                            if (holder.getAdapterPosition() == position) {

                                holder.tvDuration.setText(formattedDuration);

                            }

                        });

                    }

                }).start();

            }

    

            // Both branches set the icon, the badge tint and the text color, so a recycled holder
            // keeps nothing from its previous row.
            if (audio.isCompleted()) {

                holder.ivAudioStatus.setVisibility(View.VISIBLE);

                holder.indexContainer.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#0B5C91")));

                holder.tvIndex.setTextColor(android.graphics.Color.WHITE);

            } else {

                holder.ivAudioStatus.setVisibility(View.GONE);

                holder.indexContainer.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#D1D9E6")));

                holder.tvIndex.setTextColor(android.graphics.Color.parseColor("#757575"));

            }

    

            // This is the same pair of tints the click handler and its rollback use for the two
            // favorite states.
            int color = audio.isFavorite() ? android.graphics.Color.RED : android.graphics.Color.parseColor("#757575");

            holder.ivFavorite.setImageTintList(android.content.res.ColorStateList.valueOf(color));

            

            // Logic for lock visibility and favorite click

            boolean isPaid = "Paid".equalsIgnoreCase(subcategoryType);

            // A row is locked only when the type is "Paid" in any case and nothing was purchased:
            // "paid" with isPurchased false locks, and a null type never does.
            boolean isLocked = !isPurchased && isPaid;

            

            if (isLocked) {

                holder.ivLock.setVisibility(View.VISIBLE);

                holder.ivFavorite.setVisibility(View.GONE);

            } else {

                holder.ivLock.setVisibility(View.GONE);

                holder.ivFavorite.setVisibility(View.VISIBLE);

            }

    

            // Each bind sets a new listener in place of the old one, so the listener acts on the
            // audio and position of the latest bind.
            holder.ivFavorite.setOnClickListener(v -> {

                if (preferenceManager == null) preferenceManager = new PreferenceManager(v.getContext());

                String token = preferenceManager.getApiToken();

                // With no token the tap is ignored before anything changes, so there is nothing to
                // roll back.
                if (token == null) return;

                

                // Visual feedback

                boolean newState = !audio.isFavorite();

                // The flag and tint flip before the request, and flip back if the server does not
                // save it.
                audio.setFavorite(newState);

                holder.ivFavorite.setImageTintList(android.content.res.ColorStateList.valueOf(newState ? android.graphics.Color.RED : android.graphics.Color.parseColor("#757575")));

    

                // The dialog is dismissed in both callbacks, so it closes on success, on a non-2xx
                // reply and on failure.
                if (loadingDialog == null) loadingDialog = new LoadingDialog(v.getContext());

                loadingDialog.show();

    

                // Only whether the call succeeds matters here; the FavoriteResponse body is never
                // read.
                RetrofitClient.getApiService().favoriteVideo(token, null, audio.getId()).enqueue(new retrofit2.Callback<FavoriteResponse>() {

                    @Override

                    public void onResponse(retrofit2.Call<FavoriteResponse> call, retrofit2.Response<FavoriteResponse> response) {

                        if (loadingDialog != null) loadingDialog.dismiss();

                        // A non-2xx reply is treated like a network failure by calling onFailure
                        // directly with no throwable, which runs the rollback.
                        if (!response.isSuccessful()) onFailure(call, null);

                    }

    

                    @Override

                    public void onFailure(retrofit2.Call<FavoriteResponse> call, Throwable t) {

                        if (loadingDialog != null) loadingDialog.dismiss();

                        // The rollback uses the captured newState, not the current flag. The tint
                        // is restored only while the holder still shows this row; otherwise the
                        // next bind paints it from the model.
                        audio.setFavorite(!newState);

                        if (holder.getAdapterPosition() == position) holder.ivFavorite.setImageTintList(android.content.res.ColorStateList.valueOf(!newState ? android.graphics.Color.RED : android.graphics.Color.parseColor("#757575")));

                    }

                });

            });

            

            holder.itemView.setOnClickListener(v -> {

                // isLocked is captured from this bind, so a locked row opens the purchase dialog
                // instead of the player.
                if (isLocked) {

                    showPurchaseDialog(v.getContext());

                    return;

                }

    

                Context context = v.getContext();

                Intent intent = new Intent(context, AudioPlayerActivity.class);

                // The player screen gets everything through these extras and receives no Audio
                // object.
                intent.putExtra("audio_id", audio.getId());

                intent.putExtra("audio_url", audio.getAudioUrl());

                intent.putExtra("audio_title", audio.getName());

                intent.putExtra("thumbnail_url", audio.getThumbUrl());

                intent.putExtra("last_position", audio.getLastPosition());

                intent.putExtra("is_favorite", audio.isFavorite());

                context.startActivity(intent);

            });

        }

    

        /**
         * Builds a cancelable dialog from layout_purchase_dialog with a transparent window
         * background, so only the layout's own drawing shows.
         */
        private void showPurchaseDialog(Context context) {

            View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_purchase_dialog, null);

            AlertDialog dialog = new AlertDialog.Builder(context)

                    .setView(dialogView)

                    .setCancelable(true)

                    .create();

            

            if (dialog.getWindow() != null) {

                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));

            }

            

            dialogView.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

            // Purchase dismisses the dialog before starting PurchaseActivity with the same
            // context, while Cancel only dismisses.
            dialogView.findViewById(R.id.btnPurchase).setOnClickListener(v -> {

                dialog.dismiss();

                context.startActivity(new Intent(context, PurchaseActivity.class));

            });

            

            dialog.show();

        }

    

        @Override

        public int getItemCount() {

            // A null list counts as zero rows, so RecyclerView makes no bind calls against it.
            return audios != null ? audios.size() : 0;

        }

    

        /**
         * Swaps in the new list by reference and rebinds every row without a diff; the lock
         * settings stay as constructed.
         */
        public void updateData(List<Audio> newList) {

            this.audios = newList;

            notifyDataSetChanged();

        }

    

        /**
         * Looks up each child view once per inflated row, so binds do not search the view tree.
         */
        static class AudioViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle, tvDuration, tvIndex;

            ImageView ivLock, ivFavorite, ivAudioStatus;

            View indexContainer;

    

            public AudioViewHolder(@NonNull View itemView) {

                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvAudioTitle);

                tvDuration = itemView.findViewById(R.id.tvAudioDuration);

                tvIndex = itemView.findViewById(R.id.tvAudioIndex);

                ivLock = itemView.findViewById(R.id.ivLockAudio);
                ivFavorite = itemView.findViewById(R.id.ivFavorite);
                ivAudioStatus = itemView.findViewById(R.id.ivAudioStatus);
                indexContainer = itemView.findViewById(R.id.indexContainer);
            }

        }

    }
