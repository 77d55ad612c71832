/*
 * Streams one audio item through ExoPlayer and keeps a seek bar, time labels and a favourite heart
 * in step with it. Two runnables on one main-thread Handler drive the screen: one redraws the
 * position every 500 ms and one reports progress every 15 s while audio is playing. Progress also
 * goes out through syncProgress on pause, and with completed set to 1 when playback ends. The
 * heart flips at once and flips back if its request fails. onDestroy clears the Handler and
 * releases the player, nulling the field so later runnable or syncProgress calls skip it.
 */
package com.galnenex.education.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.FavoriteResponse;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.util.PreferenceManager;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays one audio book from its saved position. Progress goes to the server every 15 s while
 * playing, on pause, and as completed at the end, as the video player does for lessons.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    /**
     * Null after onDestroy; both runnables and syncProgress check for that.
     */
    private ExoPlayer player;
    private PreferenceManager preferenceManager;
    private int audioId;
    /**
     * Optimistic: flipped before the favourite request returns, and flipped back by revert if the
     * request fails.
     */
    private boolean isFavorite;

    private ImageView btnPlayPause, ivHeart;
    private SeekBar seekBar;
    private TextView tvCurrentTime, tvTotalTime;

    /**
     * Bound to the main looper, so both runnables touch views and the player on the UI thread;
     * onDestroy removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Redraws every 500 ms and re-posts itself unconditionally, so it runs until onDestroy clears
     * the handler. Duration is TIME_UNSET until the media is loaded, so the bar's max and the
     * total label are set only once it is known; e.g. 125000 ms gives max 125000 and "02:05".
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                long duration = player.getDuration();
                if (duration != C.TIME_UNSET && duration > 0) {
                    seekBar.setMax((int) duration);
                    tvTotalTime.setText(formatTime(duration));
                }
                // Progress is in milliseconds, the same unit as max, which lets the seek listener
                // pass a dragged value straight to seekTo.
                seekBar.setProgress((int) player.getCurrentPosition());
                tvCurrentTime.setText(formatTime(player.getCurrentPosition()));
            }
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Fires every 15 s but reports only while actually playing, so a paused or buffering player
     * sends nothing; the first run comes 15 s after onCreate.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) syncProgress(0);
            handler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.audio_player_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // -1 is the "no audio id" sentinel; nothing is reported for it.
        audioId = getIntent().getIntExtra("audio_id", -1);
        String audioUrl = getIntent().getStringExtra("audio_url");
        // In seconds, as the lists send it.
        int lastPosition = getIntent().getIntExtra("last_position", 0);
        isFavorite = getIntent().getBooleanExtra("is_favorite", false);
        preferenceManager = new PreferenceManager(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("audio_title"));
        Glide.with(this).load(getIntent().getStringExtra("thumbnail_url"))
                .placeholder(R.drawable.no_image).error(R.drawable.no_image)
                .into((ImageView) findViewById(R.id.ivAlbumArt));

        btnPlayPause = findViewById(R.id.btnPlayPause);
        ivHeart = findViewById(R.id.ivHeart);
        seekBar = findViewById(R.id.audioSeekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);

        player = new ExoPlayer.Builder(this).build();
        player.setMediaItem(MediaItem.fromUri(audioUrl == null ? "" : audioUrl));
        player.prepare();
        // The extra is in seconds and seekTo takes milliseconds, so 90 becomes 90000; zero or a
        // negative value starts from the beginning.
        if (lastPosition > 0) player.seekTo((long) lastPosition * 1000L);
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Follows the player's real state, so buffering, ending and the button's own
                // actions all update the icon.
                btnPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The only place completed=1 is sent; the position at this point is the end of the
                // track.
                if (playbackState == Player.STATE_ENDED) syncProgress(1);
            }
        });

        btnPlayPause.setOnClickListener(v -> {
            // At the end the position sits at the end of the media, so it seeks to 0 before
            // playing to restart from the top.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
                player.play();
            } else if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        });
        findViewById(R.id.btnRewind).setOnClickListener(v ->
                player.seekTo(Math.max(0, player.getCurrentPosition() - 10000)));
        findViewById(R.id.btnForward).setOnClickListener(v -> {
            long target = player.getCurrentPosition() + 10000;
            // Steps forward 10 s, capped at the duration only when it is known: at 55000 ms of
            // 60000 the target becomes 60000.
            if (player.getDuration() != C.TIME_UNSET) target = Math.min(player.getDuration(), target);
            player.seekTo(target);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek. The updater's own setProgress calls every 500 ms also fire
                // this listener and would otherwise seek the player to where it already is.
                if (fromUser) player.seekTo(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {}
            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });

        showFavorite();
        ivHeart.setOnClickListener(v -> toggleFavorite());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Redrawing starts at once, while the heartbeat waits its first 15 s.
        handler.post(positionUpdater);
        handler.postDelayed(heartbeat, 15000);
    }

    private void showFavorite() {
        ivHeart.setImageTintList(ColorStateList.valueOf(isFavorite ? Color.RED : Color.parseColor("#757575")));
    }

    private void toggleFavorite() {
        String token = preferenceManager.getApiToken();
        // Without a token or a real audio id the heart stays as it is and nothing is sent.
        if (token == null || audioId == -1) return;
        isFavorite = !isFavorite;
        showFavorite();
        // Passes null as the second argument and the audio id as the third; the heart has already
        // changed by the time this is sent.
        RetrofitClient.getApiService().favoriteVideo(token, null, audioId).enqueue(new Callback<FavoriteResponse>() {
            @Override
            public void onResponse(Call<FavoriteResponse> call, Response<FavoriteResponse> response) {
                // Only the HTTP status is checked; a 2xx reply keeps the flip whatever its body
                // says.
                if (!response.isSuccessful()) revert();
            }

            @Override
            public void onFailure(Call<FavoriteResponse> call, Throwable t) {
                revert();
            }
        });
    }

    private void revert() {
        // Undoes the flip made in toggleFavorite by flipping again and redrawing.
        isFavorite = !isFavorite;
        showFavorite();
    }

    /**
     * completed is 1 at the end, otherwise 0. Fire-and-forget, in whole seconds.
     */
    private void syncProgress(int completed) {
        // Nothing goes out for the -1 id or once the player is released.
        if (audioId == -1 || player == null) return;
        // Truncates to whole seconds, so 59999 ms is sent as 59.
        int position = (int) (player.getCurrentPosition() / 1000);
        RetrofitClient.getApiService().saveAudioProgress(preferenceManager.getApiToken(), audioId, position, completed)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {}

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {}
                });
    }

    private static String formatTime(long ms) {
        // Minutes are not wrapped into hours: 3725000 ms gives 3725 s and "62:05".
        long seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Pausing first makes isPlaying false, so the heartbeat sends nothing more until
            // playback resumes; the current position is sent once here.
            player.pause();
            syncProgress(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both pending runnables before the player is released, so neither runs against a
        // released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
