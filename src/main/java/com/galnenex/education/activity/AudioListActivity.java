/*
 * Shows the audio items of one subcategory. onCreate reads the subcategory from the launching
 * intent, fills the header and wires an AudioAdapter over an empty list. Each onResume asks the
 * API for that subcategory's audios using the saved token. A successful reply replaces the list,
 * updates the adapter, shows either the list or the no-data view and sets the count.
 * calculateTotalDuration then sums durations, parsing stored "mm:ss" or "HH:mm:ss" strings inline
 * and measuring missing ones on background threads that post their totals back to the UI thread.
 */
package com.galnenex.education.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galnenex.education.R;
import com.galnenex.education.adapter.AudioAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Audio;
import com.galnenex.education.models.AudioResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;
import com.galnenex.education.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    private List<Audio> audioList = new ArrayList<>();
    private TextView tvTotalDuration;
    private View llNoData;
    private int subcategoryId;
    private boolean isPurchase;
    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enabled before super.onCreate so the window draws behind the system bars; the insets
        // listener below then supplies the padding.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);

        // Apply inset listener for status and navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.audio_list_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Top padding stays zero because the top inset is applied only as the toolbar's margin
            // below, so it is not counted twice.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            
            // Handle top margin for toolbar manually
            View toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                params.topMargin = systemBars.top;
                toolbar.setLayoutParams(params);
            }
            
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        String subcategoryName = getIntent().getStringExtra("subcategory_name");
        String subcategoryThumb = getIntent().getStringExtra("subcategory_thumb");
        String subcategoryTypeName = getIntent().getStringExtra("subcategory_type");
        // -1 marks a missing id: it makes onCreate finish the screen and stops onResume from
        // fetching.
        subcategoryId = getIntent().getIntExtra("subcategory_id", -1);
        isPurchase = getIntent().getBooleanExtra("is_purchase", false);
        
        preferenceManager = new PreferenceManager(this);
        loadingDialog = new LoadingDialog(this);

        TextView tvTitle = findViewById(R.id.tvExpandedTitle);
        ImageView ivHeaderBanner = findViewById(R.id.ivHeaderBanner);
        TextView tvAudioCount = findViewById(R.id.tvAudioCount);
        tvTotalDuration = findViewById(R.id.tvTotalDuration);

        if (subcategoryName != null) {
            tvTitle.setText(subcategoryName);
        }

        Glide.with(this)
                .load(subcategoryThumb)
                .placeholder(R.drawable.no_image)
                .error(R.drawable.no_image)
                .into(ivHeaderBanner);

        // SET NO-DATA VIEW
        llNoData = findViewById(R.id.llNoData);

        // RECYCLER VIEW SETUP
        recyclerView = findViewById(R.id.audioRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new AudioAdapter(audioList, isPurchase, subcategoryTypeName);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        if (subcategoryId == -1) {
            Toast.makeText(this, "Invalid Subcategory", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the list and totals are reloaded each time
        // the user returns.
        if (subcategoryId != -1) {
            fetchAudios(); // refresh on return
        }
    }

    private void fetchAudios() {

        loadingDialog.show();

        Call<AudioResponse> call = RetrofitClient.getApiService()
                .getAudioBooks(preferenceManager.getApiToken(), subcategoryId);

        call.enqueue(new Callback<AudioResponse>() {
            @Override
            public void onResponse(Call<AudioResponse> call, Response<AudioResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {

                    // Replaces the field that calculateTotalDuration reads; a null or empty list
                    // leads to zero totals and the no-data view.
                    audioList = response.body().getData();

                    if (audioList == null || audioList.isEmpty()) {
                        // Set total audios and total duration as 0
                        TextView tvAudioCount = findViewById(R.id.tvAudioCount);
                        tvAudioCount.setText("0 audios");
                        tvTotalDuration.setText("0 mins 0 secs");
                        
                        recyclerView.setVisibility(View.GONE);
                        llNoData.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Only reached with a non-empty list; the adapter is handed the new list
                    // because the one given to it in onCreate is no longer the field.
                    adapter.updateData(audioList);
                    recyclerView.setVisibility(View.VISIBLE);
                    llNoData.setVisibility(View.GONE);

                    TextView tvAudioCount = findViewById(R.id.tvAudioCount);
                    tvAudioCount.setText(audioList.size() + " audios");

                    // Runs after the count is shown; parsed durations update the total text at
                    // once, while missing ones update it later from background threads.
                    calculateTotalDuration();
                    llNoData.setVisibility(View.GONE);

                } else {
                    Toast.makeText(AudioListActivity.this, "Failed to load audios", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<AudioResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(AudioListActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts calls to calculateTotalDuration; each call captures its own value so that posts from
     * an earlier call's background threads are dropped once a newer call has started.
     */
    private int durationGeneration;

    private void calculateTotalDuration() {

        if (audioList == null || audioList.isEmpty()) {
            tvTotalDuration.setText("0 mins");
            return;
        }

        // One-element arrays let the lambdas below change the sums; totalDurationMs is also the
        // lock shared by this loop and its background threads.
        final long[] totalDurationMs = {0};
        int[] processedCount = {0};
        // Threads from an earlier fetch still running see a newer generation and post nothing.
        final int generation = ++durationGeneration;

        for (Audio v : audioList) {

            String duration = v.getDuration();
            
            // A literal "null" string is treated like a missing duration and sent down the
            // background measurement path.
            if (duration != null && !duration.equals("null") && !duration.isEmpty()) {

                long durationMs = parseDurationToMillis(duration);
                // Inline items update the text right away, already on the UI thread; for example
                // "02:30" then "01:15" show 2 mins 30 secs, then 3 mins 45 secs.
                synchronized (totalDurationMs) {
                    totalDurationMs[0] += durationMs;

                    // Increment count for this audio
                    processedCount[0]++;
                    // Update UI
                    checkAndUpdateTotal(processedCount[0], totalDurationMs[0]);
                }

            } else {

                // If duration is missing, fetch it using VideoUtils
                new Thread(() -> {

                    // Runs off the UI thread; its result joins the running sum whenever it
                    // finishes, which may be after all inline items are counted.
                    long durationMs = VideoUtils.getVideoDuration(v.getAudioUrl());

                    synchronized (totalDurationMs) {

                        totalDurationMs[0] += durationMs;
                        processedCount[0]++;

                        // Snapshot values so the UI gets this update's totals
                        long total = totalDurationMs[0];
                        int count = processedCount[0];
                        runOnUiThread(() -> {
                            // Skipped when a newer fetch has started, so totals from an older
                            // round never overwrite the newer text.
                            if (generation == durationGeneration) checkAndUpdateTotal(count, total);
                        });
                    }

                }).start();
            }
        }
    }

    /**
     * Formats milliseconds as whole minutes and seconds, dropping anything under a second: 125400
     * ms gives 125 s, shown as "2 mins 5 secs".
     */
    private void checkAndUpdateTotal(int processedCount, long totalDurationMs) {

        // UPDATE UI
        long sec = totalDurationMs / 1000;
        long mins = sec / 60;
        long remainingSec = sec % 60;

        String formatted = mins + " mins " + remainingSec + " secs";
        tvTotalDuration.setText(formatted);
    }

    // Helper to parse "mm:ss" or "HH:mm:ss" to milliseconds
    private long parseDurationToMillis(String duration) {

        try {
            // Example: "1:02:03" splits into three parts and gives (3600 + 120 + 3) * 1000 =
            // 3723000 ms, while "2:05" gives 125000 ms.
            String[] parts = duration.split(":");

            if (parts.length == 2) {

                // MM:SS
                int minutes = Integer.parseInt(parts[0]);
                int seconds = Integer.parseInt(parts[1]);

                // The long literals make the multiplication run in long arithmetic, so large int
                // values cannot overflow.
                return (minutes * 60L + seconds) * 1000L;

            } else if (parts.length == 3) {

                // HH:MM:SS
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int seconds = Integer.parseInt(parts[2]);

                return (hours * 3600L + minutes * 60L + seconds) * 1000L;

            }

        } catch (Exception e) {

            // A part that is not a number lands here and the item counts as 0 ms; a string with
            // any other number of parts also falls through to 0.
            e.printStackTrace();

        }

        return 0;
    }
}
