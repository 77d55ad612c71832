/*
 * Builds the home tab once its view exists, then fills it from getHomepage, called first with an
 * empty query and again after each pause in typing. Search keystrokes pass through one main-looper
 * Handler: each change cancels the pending fetch and schedules a new one, so only the text left
 * standing for 500 ms reaches the server. Each reply replaces the data in the banner and category
 * adapters and switches which views show. The dot row is rebuilt from the banner adapter's count
 * on every page change and after every load. onDestroyView drops a pending search so it cannot
 * fire after the view is gone.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnenex.education.R;
import com.galnenex.education.adapter.BannerAdapter;
import com.galnenex.education.adapter.CategoryAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Banner;
import com.galnenex.education.models.Category;
import com.galnenex.education.models.HomeResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home tab: greeting, banners with dots, and the categories, narrowed by a debounced search.
 */
public class HomeFragment extends Fragment {

    /**
     * All view and helper fields are set in onViewCreated; fetchHomepage and showIndicators rely
     * on them being set first.
     */
    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;

    private ViewPager2 bannerViewPager;
    private LinearLayout indicatorContainer;
    private RecyclerView recyclerView;
    private View llNoData;

    private BannerAdapter bannerAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, where fetchHomepage
     * shows the dialog and touches views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one pending search, kept so the next keystroke or onDestroyView can cancel it; null
     * until the first keystroke.
     */
    private Runnable searchRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceManager = new PreferenceManager(requireContext());
        loadingDialog = new LoadingDialog(requireContext());

        TextView tvUserName = view.findViewById(R.id.tvUserName);
        // The greeting is read once here and does not change if the stored name changes while the
        // view lives.
        tvUserName.setText("Hello, " + preferenceManager.getUserName());

        bannerViewPager = view.findViewById(R.id.bannerViewPager);
        indicatorContainer = view.findViewById(R.id.indicatorContainer);
        recyclerView = view.findViewById(R.id.categoryRecyclerView);
        llNoData = view.findViewById(R.id.llNoData);

        // Both adapters start with empty lists; each fetch swaps in new data through updateData.
        bannerAdapter = new BannerAdapter(new ArrayList<>());
        bannerViewPager.setAdapter(bannerAdapter);
        bannerViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Redraws the whole dot row so exactly the selected page's dot is active.
                showIndicators(position);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        categoryAdapter = new CategoryAdapter(new ArrayList<>());
        recyclerView.setAdapter(categoryAdapter);

        EditText etSearch = view.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: typing "math" quickly cancels the fetches for "m", "ma" and "mat", and
                // one fetch for "math" runs 500 ms after the last letter.
                if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
                // The text is trimmed, so "  math " sends "math", and clearing the field sends "",
                // the same unfiltered query as the first load.
                searchRunnable = () -> fetchHomepage(s.toString().trim());
                handler.postDelayed(searchRunnable, 500);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The first load uses an empty query, so the tab opens unfiltered.
        fetchHomepage("");
    }

    private void fetchHomepage(String query) {
        // Every fetch, including each debounced search, shows the dialog, and both callbacks
        // dismiss it.
        loadingDialog.show();
        RetrofitClient.getApiService().getHomepage(preferenceManager.getApiToken(), query)
                .enqueue(new Callback<HomeResponse>() {
                    @Override
                    public void onResponse(Call<HomeResponse> call, Response<HomeResponse> response) {
                        loadingDialog.dismiss();
                        // The dialog is dismissed before the isAdded check so it closes even when
                        // the fragment has detached; after detaching no view is touched.
                        if (!isAdded()) return;
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            HomeResponse.HomeData data = response.body().getData();
                            // A missing banner list is treated as empty, so updateData always gets
                            // a list.
                            List<Banner> banners = data.getBanners() != null ? data.getBanners() : new ArrayList<>();
                            bannerAdapter.updateData(banners);
                            // With no banners the pager is hidden, and showIndicators then builds
                            // no dots.
                            bannerViewPager.setVisibility(banners.isEmpty() ? View.GONE : View.VISIBLE);
                            // Dots are rebuilt after the data change from the pager's current
                            // item; with 3 banners on page 0, the first of three dots is active.
                            showIndicators(bannerViewPager.getCurrentItem());

                            List<Category> categories = data.getCategories();
                            // A null or empty category list shows the no-data view in place of the
                            // list.
                            boolean empty = categories == null || categories.isEmpty();
                            categoryAdapter.updateData(empty ? new ArrayList<>() : categories);
                            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                            llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
                        } else {
                            // A non-2xx status, a missing body or missing data lands here, and the
                            // lists keep what they showed before.
                            if (isAdded()) Toast.makeText(requireContext(), "Failed to load home", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<HomeResponse> call, Throwable t) {
                        loadingDialog.dismiss();
                        if (isAdded()) Toast.makeText(requireContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showIndicators(int current) {
        indicatorContainer.removeAllViews();
        // 8 dp in pixels: at density 2.0 this is 16 px, with 8 px margins on each side, so each
        // dot takes 32 px of the row.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        // One dot per banner the adapter holds; a count of 0 leaves the container empty.
        for (int i = 0; i < bannerAdapter.getItemCount(); i++) {
            ImageView dot = new ImageView(requireContext());
            dot.setImageResource(i == current ? R.drawable.indicator_active : R.drawable.indicator_inactive);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicatorContainer.addView(dot, params);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler is a fragment field that outlives the view, so a pending search is removed
        // here so it does not fetch into a destroyed view.
        if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
    }
}
