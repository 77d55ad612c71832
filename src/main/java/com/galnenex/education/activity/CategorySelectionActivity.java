/*
 * Lets the user pick categories for their plan. The allowed count arrives as the "selection_limit"
 * Intent extra, and the full list is fetched from the API into a selectable list. Confirmation
 * becomes possible only when the chosen count equals that limit. On confirm, the chosen categories
 * are split by type into comma-separated video and audio id strings and submitted; a "success"
 * status opens MainActivity and closes this screen. Back navigation is intercepted, and one lazily
 * built loading dialog serves both the fetch and the submit call.
 */
package com.galnenex.education.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.SelectableCategoryAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Category;
import com.galnenex.education.models.CategoryListResponse;
import com.galnenex.education.models.SelectionResponse;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategorySelectionActivity extends AppCompatActivity {

    private RecyclerView rvCategories;
    private AppCompatButton btnConfirm;
    private TextView tvSelectionLimit;
    private SelectableCategoryAdapter adapter;
    private PreferenceManager preferenceManager;
    private AlertDialog loadingDialog;
    /**
     * Stays 0 when the "selection_limit" extra is absent.
     */
    private int selectionLimit = 0;
    /**
     * Starts as an empty list handed to the adapter in initViews, then is replaced by the fetched
     * list once the API responds.
     */
    private List<Category> allCategories = new ArrayList<>();

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selection);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.selection_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        preferenceManager = new PreferenceManager(this);
        // Must be read before initViews, since the header text, button label and adapter are all
        // built from this limit.
        selectionLimit = getIntent().getIntExtra("selection_limit", 0);

        initViews();
        fetchCategories();

        // This enabled callback consumes every back press, so the screen closes only through a
        // successful submission.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(CategorySelectionActivity.this, "Please select categories", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        rvCategories = findViewById(R.id.rvCategories);
        btnConfirm = findViewById(R.id.btnConfirm);
        tvSelectionLimit = findViewById(R.id.tvSelectionLimit);

        tvSelectionLimit.setText("Select up to " + selectionLimit + " categories based on your plan");
        btnConfirm.setText("Confirm Selection (0/" + selectionLimit + ")");

        rvCategories.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports the current selection count, and the button is enabled only at
        // exactly the limit; with limit 3, a count of 2 shows "Confirm Selection (2/3)" disabled,
        // and 3 enables it.
        adapter = new SelectableCategoryAdapter(allCategories, selectionLimit, count -> {
            btnConfirm.setText("Confirm Selection (" + count + "/" + selectionLimit + ")");
            btnConfirm.setEnabled(count == selectionLimit);
        });
        rvCategories.setAdapter(adapter);

        // Starts disabled because nothing is selected yet; the count callback changes it
        // afterward.
        btnConfirm.setEnabled(false);
        btnConfirm.setOnClickListener(v -> submitSelection());
    }

    private void fetchCategories() {
        showLoadingDialog();
        // The dialog is shown before the call and hidden in both callbacks, so it closes on
        // success, on an error code and on a network failure.
        RetrofitClient.getApiService().getAllCategories(preferenceManager.getApiToken()).enqueue(new Callback<CategoryListResponse>() {
            @Override
            public void onResponse(Call<CategoryListResponse> call, Response<CategoryListResponse> response) {
                hideLoadingDialog();
                if (response.isSuccessful() && response.body() != null) {
                    // The field is replaced rather than filled, so updateData is what gives the
                    // adapter the new items.
                    allCategories = response.body().getData();
                    adapter.updateData(allCategories);
                } else {
                    Toast.makeText(CategorySelectionActivity.this, "Failed to load categories", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CategoryListResponse> call, Throwable t) {
                hideLoadingDialog();
                Toast.makeText(CategorySelectionActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitSelection() {
        List<Category> selected = adapter.getSelectedCategories();
        // Repeats the button's rule as a guard, so a submission never goes out with fewer or more
        // categories than the limit.
        if (selected.size() != selectionLimit) {
            Toast.makeText(this, "Please select exactly " + selectionLimit + " categories", Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder videoIds = new StringBuilder();
        StringBuilder audioIds = new StringBuilder();

        // A type of "audio" in any letter case goes to the audio ids, and anything else, including
        // a null type, goes to the video ids. For ids 3 (video), 7 (Audio) and 9 (no type), this
        // gives vIds "3,9" and aIds "7"; a side with no entries is sent as an empty string.
        for (Category cat : selected) {
            if ("audio".equalsIgnoreCase(cat.getType())) {
                // A comma goes before every id except the first, so neither string starts or ends
                // with one.
                if (audioIds.length() > 0) audioIds.append(",");
                audioIds.append(cat.getId());
            } else {
                if (videoIds.length() > 0) videoIds.append(",");
                videoIds.append(cat.getId());
            }
        }

        String vIds = videoIds.toString();
        String aIds = audioIds.toString();

        showLoadingDialog();
        RetrofitClient.getApiService().submitCategorySelection(preferenceManager.getApiToken(), vIds, aIds).enqueue(new Callback<SelectionResponse>() {
            @Override
            public void onResponse(Call<SelectionResponse> call, Response<SelectionResponse> response) {
                hideLoadingDialog();
                if (response.isSuccessful() && response.body() != null) {
                    SelectionResponse res = response.body();
                    // An HTTP success can still carry a non-"success" status; the server message
                    // is then shown and the user stays on this screen to try again.
                    if ("success".equals(res.getStatus())) {
                        Toast.makeText(CategorySelectionActivity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                        // Calling finish after starting MainActivity removes this screen from the
                        // back stack.
                        startActivity(new Intent(CategorySelectionActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(CategorySelectionActivity.this, res.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(CategorySelectionActivity.this, "Submission failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SelectionResponse> call, Throwable t) {
                hideLoadingDialog();
                Toast.makeText(CategorySelectionActivity.this, "Network error during submission", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLoadingDialog() {
        // Built on first use and reused after that. The user cannot cancel it, and the transparent
        // window background leaves only the inflated layout visible.
        if (loadingDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_lottie_loading, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // The isShowing check skips dismiss when the dialog was never created or is already
        // closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
