/*
 * Shows a three-column grid of graphics fetched from the API and returns the image URL of the
 * tapped graphic to the screen that started this one. The activity is its own item-click listener:
 * it passes itself to each GraphicsAdapter it creates, and onGraphicClick places the URL in the
 * result Intent and closes the screen. The list loads once in onCreate and again on each
 * pull-to-refresh, with a loading dialog only for loads not started by a swipe.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnenex.education.R;
import com.galnenex.education.adapter.GraphicsAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.GraphicsResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GraphicsPickerActivity extends AppCompatActivity implements GraphicsAdapter.OnItemClickListener {

    private RecyclerView rvGraphics;
    private SwipeRefreshLayout swipeRefresh;
    private LoadingDialog loadingDialog;
    private PreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graphics_picker);

        // Padding goes on the framework content view, which holds the whole layout, so no content
        // is drawn under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        bindViews();
        setupData();
    }

    private void bindViews() {
        rvGraphics = findViewById(R.id.rvGraphics);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        ImageView btnBack = findViewById(R.id.btnBack);

        loadingDialog = new LoadingDialog(this);
        preferenceManager = new PreferenceManager(this);

        btnBack.setOnClickListener(v -> finish());
        rvGraphics.setLayoutManager(new GridLayoutManager(this, 3));
        // A swipe calls fetchGraphics while the refresh spinner is already running, so that
        // spinner alone marks the load.
        swipeRefresh.setOnRefreshListener(this::fetchGraphics);
        swipeRefresh.setColorSchemeResources(R.color.dark_blue);
    }

    private void setupData() {
        fetchGraphics();
    }

    private void fetchGraphics() {
        // Only a load not started by a swipe, such as the first one, shows the dialog, so two
        // progress indicators never appear together.
        if (!swipeRefresh.isRefreshing()) {
            loadingDialog.show();
        }
        String token = preferenceManager.getApiToken();

        RetrofitClient.getApiService().getGraphics(token).enqueue(new Callback<GraphicsResponse>() {
            @Override
            public void onResponse(@NonNull Call<GraphicsResponse> call, @NonNull Response<GraphicsResponse> response) {
                // Both indicators are reset in each callback, whichever one started the load.
                loadingDialog.dismiss();
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    GraphicsResponse graphicsResponse = response.body();
                    if (graphicsResponse.getRecords() != null && graphicsResponse.getRecords().getData() != null) {
                        // A new adapter is set on every successful load, replacing earlier rows
                        // rather than merging with them.
                        GraphicsAdapter adapter = new GraphicsAdapter(graphicsResponse.getRecords().getData(), GraphicsPickerActivity.this);
                        rvGraphics.setAdapter(adapter);
                    } else {
                        // Null records or null data count as no graphics, and the grid keeps
                        // whatever it showed before.
                        Toast.makeText(GraphicsPickerActivity.this, "No graphics found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GraphicsPickerActivity.this, "Failed to load graphics", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<GraphicsResponse> call, @NonNull Throwable t) {
                loadingDialog.dismiss();
                swipeRefresh.setRefreshing(false);
                Toast.makeText(GraphicsPickerActivity.this, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onGraphicClick(GraphicsResponse.GraphicItem item) {
        // The URL travels under the "SELECTED_GRAPHIC_URL" key with RESULT_OK, and finish delivers
        // it to a caller that started this screen for a result.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SELECTED_GRAPHIC_URL", item.getImageUrl());
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
