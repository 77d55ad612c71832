/*
 * Plays one lesson video with ExoPlayer behind a custom overlay of controls, and reports how far
 * the viewer got to the server. onCreate reads the intent extras, then wires the views, the player
 * and the buttons in that order and starts a 15-second progress heartbeat, while a 500 ms runnable
 * keeps the seek bar and time labels in step with the player. Touches on a transparent gesture
 * surface go to a GestureDetector: single taps show or hide the controls, double taps on either
 * half seek, and vertical swipes set brightness on the left and media volume on the right. Lock
 * mode swallows every touch except toggling an unlock button. Progress goes out in whole seconds
 * from the heartbeat while playing, on pause, and with a completed flag when playback ends.
 */
package com.galnenex.education.activity;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.galnenex.education.R;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.util.PreferenceManager;
import com.galnenex.education.widget.IosSeekBar;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private View controlsContainer, topBar, centerControls, bottomControls;
    private IosSeekBar seekBar;
    private TextView tvCurrentTime, tvTotalTime, tvPlayerTitle, btnSpeed, tvAspectRatioMode;
    /**
     * Running totals in seconds of consecutive double taps on each side; they only feed the
     * overlay label and are cleared together by seekResetRunnable after one idle second.
     */
    private int currentRewindAmount = 0;
    private int currentForwardAmount = 0;
    private Runnable seekResetRunnable = () -> {
        currentRewindAmount = 0;
        currentForwardAmount = 0;
    };
    /**
     * Shared by the double-tap reset and by seekBarUpdater, so removing one runnable from it
     * leaves the other scheduled.
     */
    private final Handler seekHandler = new Handler();
    private ImageView btnPlayPause, btnFullscreen, btnPlayerBack, btnLock, btnMute, btnAspectRatio,btnUnlock;
    private View btnRewind, btnForward, loadingSpinner;
    private View layoutBrightness, layoutVolume, layoutRewindOverlay, layoutForwardOverlay, viewRewindRipple,
            viewForwardRipple;
    private ProgressBar pbBrightness, pbVolume;
    private AudioManager audioManager;
    private TextView tvRewindAmount, tvForwardAmount;
    private GestureDetector gestureDetector;

    private ImageView ivR1, ivR2, ivR3;
    private ImageView ivL1, ivL2, ivL3;

    /**
     * isControlsVisible starts true because the layout shows the controls at launch;
     * toggleControls flips it, so it must match what is on screen or the next tap shows instead of
     * hides.
     */
    private boolean isControlsVisible = true, isFullscreen = false, isLocked = false, isMuted = false;
    private float currentSpeed = 1.0f;
    private int maxVolume, resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    /**
     * Holds the swipe volume in fractional steps between scroll events so that small moves are not
     * lost to rounding; -1 means "read the system volume first" and is restored on each finger
     * lift.
     */
    private float currentVolumeFloat = -1; // Persistent volume float

    private static final String DEMO_VIDEO_URL = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8";

    private int videoId;
    /**
     * Resume point in seconds, as sent with the intent; setupPlayer multiplies it by 1000 to seek
     * in milliseconds.
     */
    private int lastPosition;
    private PreferenceManager preferenceManager;
    private final Handler heartbeatHandler = new Handler();
    /**
     * Re-posts itself every 15 seconds for the life of the activity; it only sends progress while
     * the player is actually playing, so a paused or buffering video costs no requests.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Send progress only if the player is still active and playing
            if (player != null && player.isPlaying()) {
                syncVideoProgress(0);
            }
            // Next trigger in 15 seconds
            heartbeatHandler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable edge-to-edge with transparent bars behind the video view.
        androidx.activity.EdgeToEdge.enable(this,
                androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
                androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT));

        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Turns off the system scrim that would otherwise be drawn behind the transparent bars
            // for contrast.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_player);

        // Ensure UI drawing does not shift for camera cutouts
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Lets the video and overlay draw into the cutout area along the short edges instead
            // of being letterboxed around it.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        hideSystemUI();

        String title = getIntent().getStringExtra("lesson_title");
        String urlExtra = getIntent().getStringExtra("video_url");
        String duration = getIntent().getStringExtra("duration");
        // A missing video_id becomes -1, which makes syncVideoProgress skip every report for this
        // session.
        videoId = getIntent().getIntExtra("video_id", -1);
        lastPosition = getIntent().getIntExtra("last_position", 0);

        preferenceManager = new PreferenceManager(this);

        // Fallback to Demo URL ONLY if extracted URL is genuinely missing
        String videoUrl = (urlExtra == null || urlExtra.isEmpty()) ? DEMO_VIDEO_URL : urlExtra;

        // Order matters: setupPlayer and setupControls dereference the views found here, and the
        // controls call into the player created just before them.
        initViews();
        setupPlayerInfo(title, duration);
        setupPlayer(videoUrl);
        setupControls();
        startHeartbeat();
    }

    private void initViews() {
        playerView = findViewById(R.id.playerView);
        controlsContainer = findViewById(R.id.controlsContainer);
        topBar = findViewById(R.id.topBar);
        centerControls = findViewById(R.id.centerControls);
        bottomControls = findViewById(R.id.bottomControls);
        seekBar = findViewById(R.id.iosSeekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        tvPlayerTitle = findViewById(R.id.tvPlayerTitle);
        btnSpeed = findViewById(R.id.btnSpeed);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnRewind = findViewById(R.id.btnRewind);
        btnForward = findViewById(R.id.btnForward);
        btnFullscreen = findViewById(R.id.btnFullscreen);
        btnPlayerBack = findViewById(R.id.btnPlayerBack);
        loadingSpinner = findViewById(R.id.loadingSpinner);
        btnLock = findViewById(R.id.btnLock);
        btnMute = findViewById(R.id.btnMute);
        btnAspectRatio = findViewById(R.id.btnAspectRatio);
        tvAspectRatioMode = findViewById(R.id.tvAspectRatioMode);
        layoutBrightness = findViewById(R.id.layoutBrightness);
        layoutVolume = findViewById(R.id.layoutVolume);
        pbBrightness = findViewById(R.id.pbBrightness);
        pbVolume = findViewById(R.id.pbVolume);
        layoutRewindOverlay = findViewById(R.id.layoutRewindOverlay);
        layoutForwardOverlay = findViewById(R.id.layoutForwardOverlay);
        viewRewindRipple = findViewById(R.id.viewRewindRipple);
        viewForwardRipple = findViewById(R.id.viewForwardRipple);

        ivL1 = findViewById(R.id.ivL1);
        ivL2 = findViewById(R.id.ivL2);
        ivL3 = findViewById(R.id.ivL3);
        ivR1 = findViewById(R.id.ivR1);
        ivR2 = findViewById(R.id.ivR2);
        ivR3 = findViewById(R.id.ivR3);
        tvRewindAmount = findViewById(R.id.tvRewindAmount);
        tvForwardAmount = findViewById(R.id.tvForwardAmount);
        btnUnlock = findViewById(R.id.btnUnlock);

        // Route touches on the transparent gesture surface to the gesture detector
        View gestureSurface = findViewById(R.id.gestureSurface);
        if (gestureSurface != null) {
            // The listener reads gestureDetector only when a touch arrives, so assigning the
            // detector further down still works, because no touch can be dispatched before
            // onCreate returns.
            gestureSurface.setOnTouchListener((v, event) -> {
                if (isLocked) {
                    // While locked, only the finger lift counts, so one tap toggles the unlock
                    // button once and no swipe or double tap reaches the detector.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        toggleControls(); // Toggles padlock instantly
                    }
                    return true; // Consume the touch so nothing goes through
                }

                boolean handled = gestureDetector.onTouchEvent(event);
                // Every lift ends a swipe: the volume accumulator is reset so the next drag starts
                // from the real system level, and the brightness and volume indicators are
                // scheduled to fade 1.5 s later.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentVolumeFloat = -1; // Reset for next volume drag
                    autoHideGestureIndicators();
                }
                return handled;
            });
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Number of volume steps on the media stream; swipe fractions are scaled by it in
        // adjustVolume.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Advanced Gesture Controls
        gestureDetector = new GestureDetector(this, new PlayerGestureListener());

    }

    /**
     * Maps detector callbacks to player actions; the left or right half of the player view chooses
     * rewind or forward and brightness or volume.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on the down event is what keeps the detector reporting the scroll,
            // tap and double tap that follow.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // PREVENT Controls toggle if user is swiping brightness/volume
            if (layoutBrightness != null && layoutBrightness.getVisibility() == View.GONE &&
                    layoutVolume != null && layoutVolume.getVisibility() == View.GONE) {
                toggleControls();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isLocked)
                return false;
            float x = e.getX();

            // CUMULATIVE LOGIC: If user taps again within 1.0s, keep adding.
            seekHandler.removeCallbacks(seekResetRunnable);

            if (x < playerView.getWidth() / 2f) {
                currentRewindAmount += 10;
                // Each tap seeks 10 seconds from the current position; the growing total is passed
                // only for the label.
                seekBackward(currentRewindAmount);
            } else {
                currentForwardAmount += 10;
                seekForward(currentForwardAmount);
            }

            // Reset after 1 second of NO activity
            seekHandler.postDelayed(seekResetRunnable, 1000);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isLocked)
                return false;

            // Normalize the vertical distance to the view height; a swipe over half
            // the height changes the value by the full range.
            float delta = distanceY / playerView.getHeight() * 2f;

            // The side is chosen from where the swipe started (e1), so a drag that crosses the
            // middle keeps controlling the same setting.
            if (e1.getX() < playerView.getWidth() / 2f) {
                adjustBrightness(delta);
            } else {
                adjustVolume(delta);
            }
            return true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system may show the bars again when focus returns, for example after a dialog or the
        // notification shade, so they are hidden again each time.
        if (hasFocus)
            hideSystemUI();
    }

    private void hideSystemUI() {
        WindowInsetsControllerCompat windowInsetsController = ViewCompat
                .getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Hides both status and navigation bars; with swipe-to-show the bars appear only
            // briefly over the video and then hide again on their own.
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void setupPlayerInfo(String title, String duration) {
        // Sets the title only when both the view and the extra exist; otherwise the text from the
        // layout stays.
        if (tvPlayerTitle != null && title != null)
            tvPlayerTitle.setText(title);
    }

    private void setupPlayer(String videoUrl) {
        // Quality selector: cap video size at SD
        trackSelector = new DefaultTrackSelector(this);
        // Limits adaptive track selection to standard-definition video.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoSizeSd()
                .build());

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);
        // The stock controller is turned off because this activity draws and drives its own
        // overlay.
        playerView.setUseController(false);

        // Cross-protocol support (follows https <-> http redirects)
        androidx.media3.datasource.DefaultHttpDataSource.Factory httpDataSourceFactory = new androidx.media3.datasource.DefaultHttpDataSource.Factory()
                .setUserAgent(
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .setAllowCrossProtocolRedirects(true);
        MediaSource mediaSource = new androidx.media3.exoplayer.source.DefaultMediaSourceFactory(httpDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(videoUrl));
        player.setMediaSource(mediaSource);
        // Prepare is called before the resume seek and before play-when-ready so that loading
        // starts at once and begins from the saved position.
        player.prepare();

        // Resume from last saved position
        if (lastPosition > 0) {
            // Only a positive saved position seeks; 0 or an absent extra starts from the
            // beginning.
            player.seekTo((long) lastPosition * 1000L);
        }

        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (btnPlayPause != null) {
                    btnPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause_circle : R.drawable.ic_play_circle);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (loadingSpinner != null) {
                    // The spinner is tied only to the buffering state, so any other state,
                    // including an error, hides it.
                    loadingSpinner.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                }
                if (playbackState == Player.STATE_READY) {
                    // The duration is not known before the ready state, so the seek bar maximum
                    // and total label are filled in here.
                    updateDurationInfo();
                }

                if (playbackState == Player.STATE_ENDED) {
                    // Toggle controls and report the video as completed
                    toggleControls();
                    // At the end of the video the controls are toggled and the position is
                    // reported with completed = 1.
                    syncVideoProgress(1);
                }

            }

            @Override
            public void onPlayerError(androidx.media3.common.PlaybackException error) {
                if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
                // The error is only shown as a toast; the activity stays open with the player in
                // its error state.
                android.widget.Toast.makeText(VideoPlayerActivity.this, "Video load error: " + error.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            }
        });

        // Starts the 500 ms seek bar refresh loop, which keeps rescheduling itself until onDestroy
        // removes it.
        seekHandler.post(seekBarUpdater);
    }

    private void updateDurationInfo() {
        if (player == null)
            return;
        long duration = player.getDuration();
        // C.TIME_UNSET or a zero duration, as for a stream not yet loaded, leaves the seek bar and
        // total label untouched.
        if (duration != C.TIME_UNSET && duration > 0) {
            if (seekBar != null)
                seekBar.setMax((int) duration);
            if (tvTotalTime != null)
                tvTotalTime.setText(formatTime(duration));
        }
    }

    private void startHeartbeat() {
        // The first heartbeat comes after a full 15 seconds, not at once.
        heartbeatHandler.postDelayed(heartbeatRunnable, 15000);
    }

    private void syncVideoProgress(int completed) {
        if (videoId == -1 || player == null)
            return;

        // Milliseconds are truncated to whole seconds: 15 999 ms is reported as 15.
        int currentPos = (int) (player.getCurrentPosition() / 1000);
        String token = preferenceManager.getApiToken();

        // The request runs asynchronously and both callbacks are empty, so neither success nor
        // failure changes anything on screen.
        RetrofitClient.getApiService().saveProgress(token, videoId, currentPos, completed)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // Method intentionally left empty for background sync
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // Failures are ignored
                    }
                });
    }

    private final Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                long position = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                long duration = player.getDuration();

                // The seek bar works in milliseconds: its maximum is the duration, its progress
                // the position and its secondary progress the buffered position.
                if (seekBar != null && duration != C.TIME_UNSET && duration > 0) {
                    seekBar.setMax((int) duration);
                    seekBar.setProgress((int) position);
                    seekBar.setSecondaryProgress((int) bufferedPosition);

                    if (tvTotalTime != null) {
                        tvTotalTime.setText(formatTime(duration));
                    }
                }
                // The elapsed label is updated even while the duration is still unknown.
                if (tvCurrentTime != null) {
                    tvCurrentTime.setText(formatTime(position));
                }
            }
            seekHandler.postDelayed(this, 500);
        }
    };

    private void setupControls() {
        if (btnUnlock != null)
            btnUnlock.setOnClickListener(v -> toggleLock());
        if (btnAspectRatio != null)
            btnAspectRatio.setOnClickListener(v -> toggleAspectRatio());
        if (btnLock != null)
            btnLock.setOnClickListener(v -> toggleLock());
        if (btnMute != null)
            btnMute.setOnClickListener(v -> toggleMute());
        if (btnPlayerBack != null)
            btnPlayerBack.setOnClickListener(v -> finish());

        if (btnPlayPause != null) {
            btnPlayPause.setOnClickListener(v -> {
                // Logic to restart if at the end
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekTo(0);
                    player.play();
                } else if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                // Any control press restarts the 3-second countdown that hides the overlay.
                autoHideControls();
            });
        }

        if (btnRewind != null) {
            btnRewind.setOnClickListener(v -> {
                // Rewind is floored at 0 so a press in the first 10 seconds goes to the start.
                long target = Math.max(0, player.getCurrentPosition() - 10000);
                player.seekTo(target);
                autoHideControls();
            });
        }

        if (btnForward != null) {
            btnForward.setOnClickListener(v -> {
                // Capped at the reported duration, once it is known.
                long target = player.getCurrentPosition() + 10000;
                // The forward target is capped only when the duration is known; before that the
                // raw position plus 10 s is used.
                if (player.getDuration() != C.TIME_UNSET) target = Math.min(player.getDuration(), target);
                player.seekTo(target);
                autoHideControls();
            });
        }

        if (seekBar != null) {
            seekBar.setOnSeekChangeListener(new IosSeekBar.OnSeekChangeListener() {
                @Override
                public void onStartTrackingTouch(IosSeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(IosSeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, so the 500 ms updater setting progress does not feed
                    // back into the player; the progress value is already in milliseconds.
                    if (fromUser)
                        player.seekTo(progress);
                }

                @Override
                public void onStopTrackingTouch(IosSeekBar seekBar) {
                    autoHideControls();
                }
            });
        }

        if (btnSpeed != null) {
            btnSpeed.setOnClickListener(v -> {
                // The press steps through the list and wraps around: 1.0 goes to 1.5, 2.0 goes
                // back to 0.5, and a speed not in the list restarts at 0.5.
                float[] speeds = { 0.5f, 1.0f, 1.5f, 2.0f };
                int nextIndex = 0;
                for (int i = 0; i < speeds.length; i++) {
                    if (speeds[i] == currentSpeed) {
                        nextIndex = (i + 1) % speeds.length;
                        break;
                    }
                }
                currentSpeed = speeds[nextIndex];
                player.setPlaybackSpeed(currentSpeed);
                // Whole speeds drop the decimal, so 2.0 is labelled "2x" while 1.5 stays "1.5x".
                String label = (currentSpeed == (int) currentSpeed) ? (int) currentSpeed + "x" : currentSpeed + "x";
                btnSpeed.setText(label);
                autoHideControls();
            });
        }

        if (btnFullscreen != null)
            btnFullscreen.setOnClickListener(v -> toggleFullscreen());
    }

    private void toggleAspectRatio() {
        if (playerView != null) {
            // Cycling relies on the five AspectRatioFrameLayout resize modes being numbered 0 to
            // 4, so starting at Fit it goes Fixed Width, Fixed Height, Fill, Zoom and back to Fit.
            resizeMode = (resizeMode + 1) % 5;

            ViewGroup rootLayout = findViewById(R.id.video_player_root);
            if (rootLayout != null) {
                ChangeBounds transition = new ChangeBounds();
                transition.setDuration(400);
                // The delayed transition has to begin before setResizeMode so that ChangeBounds
                // can animate the video from its old bounds to its new ones over 400 ms.
                TransitionManager.beginDelayedTransition(rootLayout, transition);
            }

            playerView.setResizeMode(resizeMode);

            if (tvAspectRatioMode != null) {
                tvAspectRatioMode.setText(getResizeModeName(resizeMode));
                tvAspectRatioMode.setVisibility(View.VISIBLE);
                tvAspectRatioMode.setAlpha(0f);
                tvAspectRatioMode.setScaleX(0.8f);
                tvAspectRatioMode.setScaleY(0.8f);

                // The mode label grows into view over 300 ms, waits 500 ms, fades out over 500 ms
                // and is then removed from layout.
                tvAspectRatioMode.animate()
                        .alpha(1f)
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setDuration(300)
                        .withEndAction(() -> {
                            tvAspectRatioMode.animate()
                                    .alpha(0f)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(500)
                                    .setStartDelay(500)
                                    .withEndAction(() -> tvAspectRatioMode.setVisibility(View.GONE))
                                    .start();
                        })
                        .start();
            }
        }
    }

    private String getResizeModeName(int mode) {
        switch (mode) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                return "Fit";
            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                return "Fill";
            case AspectRatioFrameLayout.RESIZE_MODE_ZOOM:
                return "Zoom";
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH:
                return "Fixed Width";
            case AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT:
                return "Fixed Height";
            default:
                // Any value outside the five modes is labelled "Fit".
                return "Fit";
        }
    }

    private final Handler autoHideHandler = new Handler();
    /**
     * Hides the overlay after the countdown but leaves the lock button visible if lock mode is on,
     * and hides the system bars again.
     */
    private final Runnable autoHideRunnable = () -> {
        isControlsVisible = false;
        if (topBar != null)
            topBar.setVisibility(View.GONE);
        if (centerControls != null)
            centerControls.setVisibility(View.GONE);
        if (bottomControls != null)
            bottomControls.setVisibility(View.GONE);
        if (btnLock != null && !isLocked)
            btnLock.setVisibility(View.GONE);
        hideSystemUI();
    };

    private final Handler gestureHideHandler = new Handler();
    private final Runnable gestureHideRunnable = () -> {
        if (layoutBrightness != null) layoutBrightness.setVisibility(View.GONE);
        if (layoutVolume != null) layoutVolume.setVisibility(View.GONE);
    };

    private void autoHideGestureIndicators() {
        // Removing the pending run first means the indicators fade 1.5 s after the last lift
        // rather than after the first.
        gestureHideHandler.removeCallbacks(gestureHideRunnable);
        gestureHideHandler.postDelayed(gestureHideRunnable, 1500);
    }

    private void toggleControls() {
        // While locked, the regular controls never come back; a tap only toggles the unlock
        // button, and showing it starts a 3-second timer to hide it again.
        if (isLocked) {
            // Only show unlock button when locked
            if (btnUnlock != null) {
                btnUnlock.setVisibility(btnUnlock.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (btnUnlock.getVisibility() == View.VISIBLE) autoHideLockOnly();
            }
            return;
        }
        // The flag flips before the views are changed, so showing always schedules the auto-hide
        // and hiding also hides the system bars.
        isControlsVisible = !isControlsVisible;
        if (isControlsVisible) {
            if (topBar != null)
                topBar.setVisibility(View.VISIBLE);
            if (centerControls != null)
                centerControls.setVisibility(View.VISIBLE);
            if (bottomControls != null)
                bottomControls.setVisibility(View.VISIBLE);
            if (btnLock != null)
                btnLock.setVisibility(View.VISIBLE);
            autoHideControls();
        } else {
            if (topBar != null)
                topBar.setVisibility(View.GONE);
            if (centerControls != null)
                centerControls.setVisibility(View.GONE);
            if (bottomControls != null)
                bottomControls.setVisibility(View.GONE);
            if (btnLock != null)
                btnLock.setVisibility(View.GONE);
            hideSystemUI(); // Ensure it stays hidden
        }
    }

    private void toggleLock() {
        // The lock icon is changed without a null check, so this assumes the lock button exists in
        // the layout.
        isLocked = !isLocked;
        btnLock.setImageResource(isLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
        
        if (isLocked) {
            // 100% hide buttons instantly, ONLY show the unlock padlock overlay
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (centerControls != null) centerControls.setVisibility(View.GONE);
            if (bottomControls != null) bottomControls.setVisibility(View.GONE);
            if (btnUnlock != null) btnUnlock.setVisibility(View.VISIBLE);
            // Marking the controls hidden here is what lets toggleControls, called on unlock, flip
            // the flag back to true and show them again.
            isControlsVisible = false; // mark invisible
        } else {
            // Remove the padlock and bring back the standard controls
            if (btnUnlock != null) btnUnlock.setVisibility(View.GONE);
            // Unlocking brings the full overlay back with its usual 3-second auto-hide.
            toggleControls(); 
        }
    }

    private void toggleMute() {
        isMuted = !isMuted;
        // Muting sets only the player's own volume to 0 or full; the system media volume that
        // swipes control is left as it is.
        if (player != null) player.setVolume(isMuted ? 0f : 1f);
        if (btnMute != null) btnMute.setImageResource(isMuted ? R.drawable.ic_volume_off : R.drawable.ic_volume_up);
    }

    /**
     * Hides the unlock button only if the player is still locked when the timer fires; it shares
     * autoHideHandler with autoHideRunnable but is removed and posted on its own.
     */
    private final Runnable autoHideLockRunnable = () -> {
        if (isLocked && btnUnlock != null) {
            btnUnlock.setVisibility(View.GONE);
        }
    };

    private void autoHideLockOnly() {
        autoHideHandler.removeCallbacks(autoHideLockRunnable);
        autoHideHandler.postDelayed(autoHideLockRunnable, 3000);
    }

    private void autoHideControls() {
        autoHideHandler.removeCallbacks(autoHideRunnable);
        autoHideHandler.postDelayed(autoHideRunnable, 3000);
    }

    private void seekForward(final int amount) {
        if (player == null)
            return;
        // The seek is 10 seconds past the current position, capped at the duration once it is
        // known; the amount parameter affects only the label.
        long target = player.getCurrentPosition() + 10000;
        if (player.getDuration() != C.TIME_UNSET) target = Math.min(player.getDuration(), target);
        player.seekTo(target);
        if (tvForwardAmount != null)
            tvForwardAmount.setText(amount + " seconds");
        showSeekOverlay(layoutForwardOverlay);
    }

    private void seekBackward(final int amount) {
        if (player == null)
            return;
        // Floored at 0, as the rewind button is.
        long target = Math.max(0, player.getCurrentPosition() - 10000);
        player.seekTo(target);
        if (tvRewindAmount != null)
            tvRewindAmount.setText(amount + " seconds");
        showSeekOverlay(layoutRewindOverlay);
    }

    private void showSeekOverlay(View overlay) {
        if (overlay == null)
            return;
        overlay.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 so that a tap arriving during an earlier fade shows the overlay
        // again at full strength before the new animation replaces the old one.
        overlay.setAlpha(1f);

        // Ripple Animation
        View ripple = (overlay.getId() == R.id.layoutForwardOverlay) ? viewForwardRipple : viewRewindRipple;
        if (ripple != null) {
            ripple.setScaleX(0f);
            ripple.setScaleY(0f);
            ripple.setAlpha(1f);
            // The ripple grows from nothing to 1.8 times its size while fading out over 600 ms.
            ripple.animate().scaleX(1.8f).scaleY(1.8f).alpha(0f)
                    .setDuration(600).start();
        }

        // Triangle Animation
        animateTriangles(overlay.getId() == R.id.layoutForwardOverlay);

        // The overlay stays fully visible for 200 ms, fades over 800 ms and is then set to GONE.
        overlay.animate().alpha(0f).setDuration(800).setStartDelay(200)
                .withEndAction(() -> overlay.setVisibility(View.GONE)).start();
    }

    private void animateTriangles(boolean isForward) {
        ImageView first = isForward ? ivR1 : ivL1;
        ImageView second = isForward ? ivR2 : ivL2;
        ImageView third = isForward ? ivR3 : ivL3;

        // Does nothing if any of the three arrows for that side is missing from the layout.
        if (first == null || second == null || third == null)
            return;

        // Reset alphas
        first.setAlpha(0.2f);
        second.setAlpha(0.2f);
        third.setAlpha(0.2f);

        // Sequential flash animation
        final Handler animHandler = new Handler();
        // Lights the arrows one after another at 100, 250 and 400 ms, each bright for 150 ms, and
        // dims the last at 550 ms; a new Handler on the main thread is created for each call.
        animHandler.postDelayed(() -> first.setAlpha(1f), 100);
        animHandler.postDelayed(() -> {
            first.setAlpha(0.2f);
            second.setAlpha(1f);
        }, 250);
        animHandler.postDelayed(() -> {
            second.setAlpha(0.2f);
            third.setAlpha(1f);
        }, 400);
        animHandler.postDelayed(() -> third.setAlpha(0.2f), 550);
    }

    private void adjustVolume(float percentChange) {
        // The first scroll of a drag starts from the current system volume; later scrolls build on
        // the stored value.
        if (currentVolumeFloat < 0) {
            currentVolumeFloat = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Scale the swipe fraction to volume steps
        currentVolumeFloat += (percentChange * maxVolume);
        // Clamped to 0 through maxVolume before rounding, so one long swipe cannot push the stored
        // value beyond what a reverse swipe must undo.
        currentVolumeFloat = Math.max(0, Math.min(maxVolume, currentVolumeFloat));

        // Rounds to the nearest step: with 15 steps, a stored 7.6 sets volume 8. The 0 flags show
        // no system volume panel.
        int newVol = Math.round(currentVolumeFloat);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);

        if (layoutVolume != null) {
            gestureHideHandler.removeCallbacks(gestureHideRunnable);
            layoutVolume.setVisibility(View.VISIBLE);
            // The bar shows a percentage of the maximum, for example 7.6 of 15 is 50.
            pbVolume.setProgress((int) (currentVolumeFloat / maxVolume * 100));
        }
    }

    private void adjustBrightness(float percentChange) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A negative screenBrightness means the window follows the system setting, so the first
        // swipe starts from 0.5.
        float current = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
        // Clamped between 0.01 and 1, so the window brightness override never reaches zero.
        lp.screenBrightness = Math.max(0.01f, Math.min(1f, current + percentChange));
        getWindow().setAttributes(lp);

        if (layoutBrightness != null) {
            gestureHideHandler.removeCallbacks(gestureHideRunnable);
            layoutBrightness.setVisibility(View.VISIBLE);
            // Shown as a percentage: 0.37 displays as 37.
            pbBrightness.setProgress((int) (lp.screenBrightness * 100));
        }
    }

    private void toggleFullscreen() {
        isFullscreen = !isFullscreen;
        if (isFullscreen) {
            // Fullscreen here only means requesting landscape orientation; the system bars are
            // hidden in both branches.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            hideSystemUI();
            if (btnFullscreen != null)
                btnFullscreen.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            hideSystemUI();
            if (btnFullscreen != null)
                btnFullscreen.setImageResource(R.drawable.ic_fullscreen);
        }
    }

    private String formatTime(long ms) {
        // Zero, negative and unknown-duration values, since C.TIME_UNSET is negative, all display
        // as "0:00".
        if (ms <= 0)
            return "0:00";
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        // With an hour or more every part is two digits: 3 725 000 ms becomes "01:02:05"; shorter
        // times drop the hour and pad only seconds, so 65 000 ms becomes "1:05".
        if (h > 0)
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        return String.format(Locale.getDefault(), "%d:%02d", m, s);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Leaving the screen pauses playback and reports the position as not completed; the
            // heartbeat keeps running but sends nothing while paused.
            player.pause();
            syncVideoProgress(0); // Not completed
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending callbacks are removed before the player is released, and player is set to null
        // so any runnable or listener that still fires returns at its null check.
        seekHandler.removeCallbacks(seekBarUpdater);
        autoHideHandler.removeCallbacks(autoHideRunnable);
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
