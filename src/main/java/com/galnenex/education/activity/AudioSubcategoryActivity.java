/*
 * Loads the audio subcategories of the category id given in the intent and shows them in a list,
 * or shows a no-data panel when the server returns none. onCreate builds an empty adapter carrying
 * the is_purchase flag. Each onResume then re-fetches through fetchSubcategories, which fills the
 * adapter and swaps the visibility of the list and the no-data view. A loading dialog covers each
 * request and is dismissed in both callbacks.
 */
package com.galnenex.education.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.AudioSubcategoryAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Subcategory;
import com.galnenex.education.models.SubcategoryResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the audio-book groups of one audio category, on the course list's layout. Without a valid
 * category id it shows a toast and closes. The list is fetched on every resume, so progress made
 * in the player shows on return.
 */
public class AudioSubcategoryActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private AudioSubcategoryAdapter adapter;
    /**
     * -1 when the intent has no id; both the finish check and onResume test for it.
     */
    private int categoryId;
    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;
    private View llNoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.course_list_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        String title = getIntent().getStringExtra("category_name");
        categoryId = getIntent().getIntExtra("category_id", -1);
        // Handed to the adapter unchanged; this screen does not otherwise read it.
        boolean isPurchase = getIntent().getBooleanExtra("is_purchase", false);

        preferenceManager = new PreferenceManager(this);
        loadingDialog = new LoadingDialog(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        if (title != null) txtHeader.setText(title);
        llNoData = findViewById(R.id.llNoData);

        recyclerView = findViewById(R.id.courseRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; updateData replaces the contents after each fetch.
        adapter = new AudioSubcategoryAdapter(new ArrayList<>(), isPurchase);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        // The toast and finish close the screen, and onResume's guard keeps the sentinel id from
        // ever being requested.
        if (categoryId == -1) {
            Toast.makeText(this, "Invalid Category", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (categoryId != -1) fetchSubcategories();
    }

    private void fetchSubcategories() {
        // Shown on every resume, including the first.
        loadingDialog.show();
        RetrofitClient.getApiService().getAudioSubcategories(preferenceManager.getApiToken(), categoryId).enqueue(new Callback<SubcategoryResponse>() {
            @Override
            public void onResponse(Call<SubcategoryResponse> call, Response<SubcategoryResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    List<Subcategory> data = response.body().getData();
                    // A null list and an empty one are treated alike: the adapter gets an empty
                    // list, the RecyclerView is hidden and llNoData is shown.
                    boolean empty = data == null || data.isEmpty();
                    adapter.updateData(empty ? new ArrayList<>() : data);
                    recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                    llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
                } else {
                    // The adapter is left untouched, so a failed refresh keeps the previous list
                    // on screen.
                    Toast.makeText(AudioSubcategoryActivity.this, "Failed to load subcategories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SubcategoryResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(AudioSubcategoryActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
