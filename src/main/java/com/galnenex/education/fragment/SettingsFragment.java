/*
 * Shows the stored name and number, and offers the image store and logout. Logout sends the stored
 * token to the server, and both the reply and failure callbacks call endSession. endSession wipes
 * the preferences and restarts at onboarding in a fresh task. Neither the status code nor the body
 * of the logout reply is inspected.
 */
package com.galnenex.education.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galnenex.education.R;
import com.galnenex.education.activity.ImageStoreActivity;
import com.galnenex.education.activity.OnboardingActivity;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.util.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's name and number, the image store, and logout. Logout clears the session whatever
 * the server answers.
 */
public class SettingsFragment extends Fragment {

    private PreferenceManager preferenceManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferenceManager = new PreferenceManager(requireContext());

        TextView tvSettingsName = view.findViewById(R.id.tvSettingsName);
        TextView tvSettingsPhone = view.findViewById(R.id.tvSettingsPhone);
        // Both values are read once from preferences when the view is created.
        tvSettingsName.setText(preferenceManager.getUserName());
        tvSettingsPhone.setText(preferenceManager.getUserMobile());

        view.findViewById(R.id.itemImageStore).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ImageStoreActivity.class)));
        view.findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
    }

    private void logout() {
        // The token is sent as stored, with no loading dialog while the call runs.
        RetrofitClient.getApiService().logout(preferenceManager.getApiToken()).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Any reply, whatever its status or body, ends the session the same way as a
                // network failure.
                endSession();
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                endSession();
            }
        });
    }

    private void endSession() {
        // Preferences are cleared before the isAdded check, so the session ends even when the
        // fragment has left the screen before the reply.
        preferenceManager.clearAll();
        if (!isAdded()) return;
        Intent intent = new Intent(requireContext(), OnboardingActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot return to the
        // signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
