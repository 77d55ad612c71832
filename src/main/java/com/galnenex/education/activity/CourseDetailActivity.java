/*
 * Shows the lessons of one subcategory under a collapsing header. The name, image, id, type and
 * purchase flag come from Intent extras, and the lesson list is fetched by id from the API. The
 * fetch runs from onCreate and again on every onResume, so the list, lesson count and empty-state
 * view are refreshed whenever the screen returns to the foreground. After a non-empty load, the
 * total running time is summed from each video's duration on a background thread and posted back
 * to the UI thread.
 */
package com.galnenex.education.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.galnenex.education.R;
import com.galnenex.education.adapter.LessonAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Video;
import com.galnenex.education.models.VideoResponse;
import com.galnenex.education.util.PreferenceManager;
import com.galnenex.education.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CourseDetailActivity extends AppCompatActivity {

    private LessonAdapter adapter;
    private List<Video> videoList = new ArrayList<>();
    /**
     * Set to -1 when the extra is missing, and every fetch is skipped in that case.
     */
    private int subcategoryId;
    /**
     * Read once and given to LessonAdapter at construction; later fetches do not change it.
     */
    private boolean isPurchase;
    private PreferenceManager preferenceManager;
    private TextView tvLessonsCount, tvDuration;
    private AlertDialog loadingDialog;
    private  String subcategoryType;
    private View llNoData;

    @SuppressLint({"SetTextI18n", "MissingInflatedId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable Edge-to-Edge
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);

        // Turn off the system bar contrast scrims
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Handle Window Insets to apply padding programmatically
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.course_detail_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply padding to the root view to avoid content being hidden by system bars
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // UI Component Initialization
        Toolbar toolbar = findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        TextView tvExpandedTitle = findViewById(R.id.tvExpandedTitle);
        TextView tvCollapsedTitle = findViewById(R.id.tvCollapsedTitle);

        // Data extraction from Intent
        Intent intent = getIntent();
        String subName = intent.getStringExtra("subcategory_name");
        String subImage = intent.getStringExtra("subcategory_image");
         // Kept in a field because the adapter created below receives it.
         subcategoryType = intent.getStringExtra("subcategory_type");
        subcategoryId = intent.getIntExtra("subcategory_id", -1);
        isPurchase = intent.getBooleanExtra("is_purchase", false);

        preferenceManager = new PreferenceManager(this);

        // Image Loading with Glide
        ImageView ivHeader = findViewById(R.id.ivCourseHeader);
        // The no_image drawable stands in while the header image loads and when loading fails.
        Glide.with(this).load(subImage).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(ivHeader);

        if (subName != null) {
            tvExpandedTitle.setText(subName);
            tvCollapsedTitle.setText(subName);
        }

        tvLessonsCount = findViewById(R.id.tvLessonsCount);
        tvDuration = findViewById(R.id.tvDuration);

        // AppBar Offset Change Listener for Title Animation
        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
            float totalScrollRange = appBarLayout1.getTotalScrollRange();
            // The fraction of the collapse, from 0 when fully expanded to 1 when fully collapsed.
            // A scroll range of 300 px with an offset of -150 gives 0.5, so both titles are at
            // half opacity and the expanded title moves up 30 px.
            float percentage = Math.abs(verticalOffset) / totalScrollRange;
            tvCollapsedTitle.setAlpha(percentage);
            tvExpandedTitle.setAlpha(1 - percentage);
            tvExpandedTitle.setTranslationY(verticalOffset * 0.2f);
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        llNoData = findViewById(R.id.llNoData);

        RecyclerView lessonRecyclerView = findViewById(R.id.lessonRecyclerView);
        lessonRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty field list, which updateData later replaces; the
        // purchase flag and type are fixed here.
        adapter = new LessonAdapter(videoList, isPurchase, subcategoryType);
        lessonRecyclerView.setAdapter(adapter);

        // With the matching guard in onResume, an invalid id leaves the screen with no lessons and
        // sends no request.
        if (subcategoryId != -1) fetchVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and each time the activity returns to the foreground, so the lessons
        // are reloaded on every return.
        if (subcategoryId != -1) {
            fetchVideos();
        }
    }

    private void fetchVideos() {
        RetrofitClient.getApiService().getVideos(preferenceManager.getApiToken(), subcategoryId).enqueue(new Callback<VideoResponse>() {
            @Override
            public void onResponse(Call<VideoResponse> call, Response<VideoResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Video> data = response.body().getData();
                    if (data != null && !data.isEmpty()) {
                        // A non-empty result replaces the list, updates the count label, hides the
                        // empty state and starts the duration sum.
                        videoList = data;
                        adapter.updateData(videoList);
                        tvLessonsCount.setText(videoList.size() + " lessons");
                        llNoData.setVisibility(View.GONE);
                        calculateTotalDuration(videoList);
                    } else {
                        // A null or empty list clears the rows and resets the count and duration,
                        // so values from an earlier load do not linger.
                        adapter.updateData(new ArrayList<>());
                        tvLessonsCount.setText("0 lessons");
                        tvDuration.setText("00:00:00");
                        llNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(CourseDetailActivity.this, "Failed to load videos", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<VideoResponse> call, Throwable t) {
                Toast.makeText(CourseDetailActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("TAG", "code detail: " +t.getMessage() );
            }
        });
    }

    private void calculateTotalDuration(List<Video> videos) {
        // Durations are read from the video URLs off the main thread
        new Thread(() -> {
            // Durations add up in milliseconds; for example, videos of 90,000 ms and 30,000 ms
            // give 120,000 ms before formatting.
            long totalMs = 0;
            for (Video v : videos) {
                totalMs += VideoUtils.getVideoDuration(v.getVideoUrl());
            }
            String formatted = VideoUtils.formatTotalDuration(totalMs);
            // Views may only be changed on the main thread, so the label update is posted back
            // there.
            runOnUiThread(() -> {
                tvDuration.setText(formatted);
                hideLoadingDialog();
            });
        }).start();
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_lottie_loading, null);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // The guard makes this do nothing when the dialog was never created or is not showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
