/*
 * Lists the subcategories of one category, identified by the "category_id" extra and titled by
 * "category_name". The list is fetched from the API in onCreate and again in every onResume, so it
 * is refreshed each time the screen comes back. The loading dialog and the hidden list are used
 * only while nothing has been loaded yet, so later refreshes update the rows in place. A missing
 * id closes the screen at once with a message.
 */
package com.galnenex.education.activity;

import android.os.Bundle;
import android.util.Log;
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
import com.galnenex.education.adapter.SubcategoryAdapter;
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

public class CourseListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SubcategoryAdapter adapter;
    private List<Subcategory> subcategoryList = new ArrayList<>();
    /**
     * Set to -1 when the extra is absent, which both onCreate and onResume treat as invalid.
     */
    private int categoryId;
    /**
     * Passed to SubcategoryAdapter once, at construction.
     */
    private boolean isPurchase;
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
        isPurchase = getIntent().getBooleanExtra("is_purchase", false);

        preferenceManager = new PreferenceManager(this);
        loadingDialog = new LoadingDialog(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        if (title != null) txtHeader.setText(title);

        llNoData = findViewById(R.id.llNoData); // Initialize NoData layout

        recyclerView = findViewById(R.id.courseRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SubcategoryAdapter(subcategoryList, isPurchase);
        recyclerView.setAdapter(adapter);

        // Routes the on-screen back button through the same back handling as the system key.
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        if (categoryId != -1) {
            fetchSubcategories();
        } else {
            // No request is sent, and the guard in onResume also prevents a fetch while the screen
            // finishes.
            Toast.makeText(this, "Invalid Category", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (categoryId != -1) {
            fetchSubcategories();
        }
    }

    private void fetchSubcategories() {
        // An empty list means nothing is on screen yet, so the loader and hidden views appear only
        // for the first load; a refresh with rows already shown keeps them visible.
        if (subcategoryList.isEmpty()) {
            loadingDialog.show();
            recyclerView.setVisibility(View.GONE); // Hide recycler if initial fetch
            llNoData.setVisibility(View.GONE); // Initial hide no data
        }
        RetrofitClient.getApiService().getSubcategories(preferenceManager.getApiToken(), categoryId).enqueue(new Callback<SubcategoryResponse>() {
            @Override
            public void onResponse(Call<SubcategoryResponse> call, Response<SubcategoryResponse> response) {
                // Dismissed first in both callbacks, so the loader closes whatever the outcome.
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    List<Subcategory> data = response.body().getData();
                    if (data != null && !data.isEmpty()) {
                        // Replacing the field makes later calls see a non-empty list and skip the
                        // loader.
                        subcategoryList = data;
                        adapter.updateData(subcategoryList);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        // Only the empty-state view changes here; the list's own visibility stays
                        // as it was.
                        llNoData.setVisibility(View.VISIBLE); // Show No Data
                    }
                } else {
                    Toast.makeText(CourseListActivity.this, "Failed to load subcategories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SubcategoryResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CourseListActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e("TAG", "onFailure: "+t.getMessage() );
            }
        });
    }
}
