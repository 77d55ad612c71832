/*
 * Lists the categories the user has bought, loading them once when the view is created. The
 * adapter is built empty with its second argument true. fetchMyCourses reads the token from
 * preferences and calls getMyCourses. On the main-looper callback it swaps in the returned list
 * and switches between the list and the no-data view. A failure leaves whatever the list showed
 * and raises a toast.
 */
package com.galnenex.education.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.CategoryAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.Category;
import com.galnenex.education.models.MyCoursesResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The categories the user owns, all unlocked.
 */
public class MyCoursesFragment extends Fragment {

    private RecyclerView rvMyCourses;
    private View llNoData;
    private CategoryAdapter adapter;
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_courses, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingDialog = new LoadingDialog(requireContext());
        rvMyCourses = view.findViewById(R.id.rvMyCourses);
        llNoData = view.findViewById(R.id.llNoData);
        rvMyCourses.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts with an empty list and the flag true; fetchMyCourses fills it.
        adapter = new CategoryAdapter(new ArrayList<>(), true);
        rvMyCourses.setAdapter(adapter);
        fetchMyCourses();
    }

    private void fetchMyCourses() {
        loadingDialog.show();
        // The token is read from preferences on each fetch rather than kept in a field.
        String token = new PreferenceManager(requireContext()).getApiToken();
        RetrofitClient.getApiService().getMyCourses(token).enqueue(new Callback<MyCoursesResponse>() {
            @Override
            public void onResponse(Call<MyCoursesResponse> call, Response<MyCoursesResponse> response) {
                loadingDialog.dismiss();
                // The dialog is dismissed before the isAdded check so it closes even if the
                // fragment has detached; no view is touched after that.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // A null data object gives a null list, so a reply with "data": null shows the
                    // no-data view.
                    List<Category> courses = response.body().getData() != null
                            ? response.body().getData().getCourses() : null;
                    boolean empty = courses == null || courses.isEmpty();
                    // An empty list is passed in place of null, so the adapter never receives
                    // null.
                    adapter.updateData(empty ? new ArrayList<>() : courses);
                    rvMyCourses.setVisibility(empty ? View.GONE : View.VISIBLE);
                    llNoData.setVisibility(empty ? View.VISIBLE : View.GONE);
                } else {
                    // Reached on a non-2xx status or an empty body; the list is left as it was.
                    if (isAdded()) Toast.makeText(requireContext(), "Failed to load courses", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MyCoursesResponse> call, Throwable t) {
                loadingDialog.dismiss();
                if (isAdded()) Toast.makeText(requireContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
