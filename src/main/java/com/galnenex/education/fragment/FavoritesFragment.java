/*
 * Loads the user's favorite groups in one request and shows them in a single list, or an
 * empty-state message when there are none. The fetch runs on every onResume, so returning to the
 * screen reloads the list, and a lazily built loading dialog covers the wait. The fragment owns
 * unifiedGroupList: each usable reply clears and refills it in place. The adapter gets that same
 * list plus checkEmptyState as a callback.
 */
package com.galnenex.education.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.FavoriteGroupAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.FavoriteGroupResponse;
import com.galnenex.education.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesFragment extends Fragment {

    private PreferenceManager preferenceManager;

    private RecyclerView rvFavoriteGroups;
    private View llNoData;

    private FavoriteGroupAdapter unifiedAdapter;

    /**
     * Changed in place rather than replaced, so the reference given to the adapter stays the one
     * this fragment updates.
     */
    private List<FavoriteGroupResponse.FavoriteGroup> unifiedGroupList = new ArrayList<>();

    private AlertDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceManager = new PreferenceManager(requireContext());

        rvFavoriteGroups = view.findViewById(R.id.rvFavoriteGroups);
        llNoData = view.findViewById(R.id.llNoData);

        rvFavoriteGroups.setLayoutManager(new LinearLayoutManager(requireContext()));

        // checkEmptyState is passed as a method reference so the adapter can ask the fragment to
        // recheck whether the list is empty.
        unifiedAdapter = new FavoriteGroupAdapter(unifiedGroupList, this::checkEmptyState);
        rvFavoriteGroups.setAdapter(unifiedAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so favorites changed on another screen appear when the user
        // comes back.
        fetchAllFavorites();
    }

    private void fetchAllFavorites() {
        showLoadingDialog();
        fetchFavoriteVideos();
    }

    private void fetchFavoriteVideos() {
        RetrofitClient.getApiService().getFavoriteVideos(preferenceManager.getApiToken()).enqueue(new Callback<FavoriteGroupResponse>() {
            @Override
            public void onResponse(Call<FavoriteGroupResponse> call, Response<FavoriteGroupResponse> response) {
                hideLoadingDialog();
                // The dialog is hidden before this check, so it never stays up after a late reply
                // to a detached fragment.
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null) {
                    List<FavoriteGroupResponse.FavoriteGroup> data = response.body().getData();
                    // A null data field clears the list, so the empty-state view replaces stale
                    // favorites.
                    if (data != null) {
                        unifiedGroupList.clear();
                        unifiedGroupList.addAll(data);
                        unifiedAdapter.updateData(unifiedGroupList);
                    } else {
                        unifiedGroupList.clear();
                        unifiedAdapter.updateData(unifiedGroupList);
                    }
                }
                // Runs for every reply. On an unsuccessful status the old list is kept, and only
                // the visibility is refreshed.
                checkEmptyState();
            }

            @Override
            public void onFailure(Call<FavoriteGroupResponse> call, Throwable t) {
                hideLoadingDialog();
                if (isAdded()) Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
                checkEmptyState();
            }
        });
    }

    private void checkEmptyState() {
        if (unifiedGroupList.isEmpty()) {
            rvFavoriteGroups.setVisibility(View.GONE);
            llNoData.setVisibility(View.VISIBLE);
            // Set the message on the first TextView of the empty-state layout
            for (int i = 0; i < ((ViewGroup)llNoData).getChildCount(); i++) {
                View child = ((ViewGroup)llNoData).getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setText("No favorites yet.");
                    break;
                }
            }
        } else {
            rvFavoriteGroups.setVisibility(View.VISIBLE);
            llNoData.setVisibility(View.GONE);
        }
    }

    private void showLoadingDialog() {
        if (!isAdded()) return;
        // Built once and reused. setCancelable(false) keeps back presses and outside taps from
        // closing it, so only hideLoadingDialog or onDestroyView do.
        if (loadingDialog == null) {
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_lottie_loading, null);
            loadingDialog = new AlertDialog.Builder(requireContext()).setView(dialogView).setCancelable(false).create();
            // A transparent window background leaves only the inflated loading layout visible.
            if (loadingDialog.getWindow() != null) loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The isShowing check stops a repeated resume from calling show on a dialog that is
        // already visible.
        if (!loadingDialog.isShowing()) loadingDialog.show();
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a dialog still showing when the view goes away; the dialog object is kept and
        // reused by the next view.
        if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}
