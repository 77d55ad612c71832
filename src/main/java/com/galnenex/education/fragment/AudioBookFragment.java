/*
 * Shows a searchable list of audio categories inside the home layout, with the home header, banner
 * and indicator hidden. onViewCreated wires up the views and adapter, then loads with an empty
 * query. After that, each keystroke restarts a 500 ms timer, and only the last timer fires a
 * fetch. Each fetch cancels the previous Call, so a slow earlier reply cannot overwrite a newer
 * list. A reply either fills the adapter or swaps the list for the empty-state view, and
 * onDestroyView stops the timer, the call and the dialog.
 */
package com.galnenex.education.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.AudioCategoryAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Category;
import com.galnenex.education.models.CategoryListResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioBookFragment extends Fragment {

    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;

    private EditText etSearch;
    private RecyclerView recyclerView;
    private View llNoData;

    private AudioCategoryAdapter adapter;
    /**
     * Starts empty so the adapter has a list before the first reply; a successful reply replaces
     * this reference with the server's list.
     */
    private List<Category> categoryList = new ArrayList<>();
    /**
     * Bound to the main looper, so the delayed search runs on the UI thread, where it may show the
     * dialog and touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the next keystroke or onDestroyView can remove the pending search.
     */
    private Runnable searchRunnable;
    /**
     * The request in flight, kept so a newer query or view teardown can cancel it.
     */
    private Call<CategoryListResponse> categoryCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the home layout
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceManager = new PreferenceManager(requireContext());
        loadingDialog = new LoadingDialog(requireContext());

        // 1. Setup UI Visibility
        // Show Title, hide header, banner and indicator
        TextView tvTitle = view.findViewById(R.id.tvMainTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Audio Book");

        view.findViewById(R.id.headerLayout).setVisibility(View.GONE);
        view.findViewById(R.id.bannerViewPager).setVisibility(View.GONE);
        view.findViewById(R.id.indicatorContainer).setVisibility(View.GONE);

        // Update Section Headers
        TextView tvSectionTitle = view.findViewById(R.id.tvCategoryTitle);
        tvSectionTitle.setText("Audio Book Categories");

        // 2. Init Views
        etSearch = view.findViewById(R.id.etSearch);
        recyclerView = view.findViewById(R.id.categoryRecyclerView);
        llNoData = view.findViewById(R.id.llNoData);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new AudioCategoryAdapter(categoryList);
        recyclerView.setAdapter(adapter);

        // 3. Setup Search
        setupSearch();

        // 4. Initial Fetch
        fetchAudioBookCategories("");
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke removes the pending runnable and schedules a new one. Typing a, b
                // and c less than 500 ms apart therefore leads to a single fetch, 500 ms after the
                // c.
                if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
                // Trimming means a query of only spaces is sent as an empty string, the same as
                // the initial full load.
                searchRunnable = () -> fetchAudioBookCategories(s.toString().trim());
                handler.postDelayed(searchRunnable, 500);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    // --- API Call ---

    private void fetchAudioBookCategories(String query) {
        // The dialog shows before the old call is cancelled. The cancelled call's onFailure
        // returns early, so the dialog is dismissed by whichever reply ends the newest call.
        loadingDialog.show();

        // Only the latest query's reply may fill the list.
        if (categoryCall != null) categoryCall.cancel();
        categoryCall = RetrofitClient.getApiService()
                .getAudioCategories(preferenceManager.getApiToken(), query);
        categoryCall.enqueue(new Callback<CategoryListResponse>() {
                    @Override
                    public void onResponse(Call<CategoryListResponse> call, Response<CategoryListResponse> response) {
                        loadingDialog.dismiss();
                        if (response.isSuccessful() && response.body() != null) {
                            categoryList = response.body().getData();
                            // A null data field is treated like an empty list and shows the
                            // no-data view.
                            if (categoryList != null && !categoryList.isEmpty()) {
                                adapter.updateData(categoryList);
                                recyclerView.setVisibility(View.VISIBLE);
                                llNoData.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                llNoData.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An unsuccessful status leaves the previous list and visibility as
                            // they were.
                            Toast.makeText(requireContext(), "Failed to load categories", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<CategoryListResponse> call, Throwable t) {
                        // A cancelled call was replaced by a newer one or its view is gone.
                        if (call.isCanceled()) return;
                        loadingDialog.dismiss();
                        Toast.makeText(requireContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending search so it cannot start a fetch after the view is destroyed.
        handler.removeCallbacks(searchRunnable);
        if (categoryCall != null) categoryCall.cancel();
        loadingDialog.dismiss();
    }
}
