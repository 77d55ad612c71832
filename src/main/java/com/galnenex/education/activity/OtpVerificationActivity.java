/*
 * Verifies the one-time code typed into an OtpView against the mobile number passed in the intent.
 * verify calls checkOtp; on result "1" with data, onVerified stores the token and profile fields
 * in PreferenceManager and then starts the next screen in a fresh task. resend asks the login
 * endpoint again for the same number. Any failure only shows a toast and leaves the user on this
 * screen.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galnenex.education.R;
import com.galnenex.education.api.ApiError;
import com.galnenex.education.api.ErrorUtils;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.models.OtpResponse;
import com.galnenex.education.ui.OtpView;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Checks the OTP sent to "mobile". On success the session is saved and the user goes to category
 * selection while their plan still allows picks, else to MainActivity, with the sign-in screens
 * cleared.
 */
public class OtpVerificationActivity extends AppCompatActivity {

    private String mobile;
    private OtpView otpView;
    private LoadingDialog loadingDialog;
    private PreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.otp_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding is the larger of the navigation bar and the keyboard, so content sits
            // above an open keyboard; e.g. a 48 px bar and an 800 px keyboard give 800.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        mobile = getIntent().getStringExtra("mobile");
        loadingDialog = new LoadingDialog(this);
        preferenceManager = new PreferenceManager(this);

        otpView = findViewById(R.id.otpView);
        TextView txtOtpSubtitle = findViewById(R.id.txtOtpSubtitle);
        TextView btnVerify = findViewById(R.id.btnVerify);
        TextView btnResend = findViewById(R.id.btnResend);
        TextView btnChangeMobile = findViewById(R.id.btnChangeMobile);
        View btnBack = findViewById(R.id.btnBack);

        // Shows the number exactly as passed in the intent.
        txtOtpSubtitle.setText("Enter the 4-digit code sent to " + mobile);
        btnVerify.setOnClickListener(v -> verify());
        btnResend.setOnClickListener(v -> resend());
        // Opens a fresh login screen and closes this one, so back does not return to the old
        // number.
        btnChangeMobile.setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        btnBack.setOnClickListener(v -> finish());
    }

    private void verify() {
        String otp = otpView.getText();
        // Fewer than 4 characters is rejected here; longer input is left for the server to judge.
        if (otp.length() < 4) {
            Toast.makeText(this, "Please enter the 4-digit OTP", Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        RetrofitClient.getApiService().checkOtp(mobile, otp).enqueue(new Callback<OtpResponse>() {
            @Override
            public void onResponse(Call<OtpResponse> call, Response<OtpResponse> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    OtpResponse body = response.body();
                    // A 2xx reply still needs result "1" and data to count; otherwise the server's
                    // own message is shown.
                    if ("1".equals(body.getResult()) && body.getData() != null) {
                        onVerified(body.getData());
                    } else {
                        Toast.makeText(OtpVerificationActivity.this, body.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For a non-2xx reply, shows the error body's message if it parses, else a
                    // fixed fallback.
                    ApiError error = ErrorUtils.parseError(response);
                    Toast.makeText(OtpVerificationActivity.this, error != null && error.getMessage() != null
                            ? error.getMessage() : "Server error. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OtpResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OtpVerificationActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onVerified(OtpResponse.Data user) {
        // Session data is saved before the next screen starts, so that screen can already read the
        // token.
        preferenceManager.saveApiToken(user.getApiToken());
        preferenceManager.saveUserDetails(user.getName(), user.getContactNumber());
        preferenceManager.saveUserEmail(user.getEmail());
        preferenceManager.saveReferralCode(user.getReferralCode());
        preferenceManager.saveUserCoins(user.getCoins());
        preferenceManager.saveUserType(user.getUserType());
        preferenceManager.savePinKeyId(user.getPinKeyId());

        Intent intent;
        // Goes to category selection only while picks remain. A limit of 3 with 1 selected goes
        // there with selection_limit 3; a limit of 0, or 3 selected of 3, goes to MainActivity.
        if (user.getSelectionLimit() > 0 && user.getSelectedCount() < user.getSelectionLimit()) {
            intent = new Intent(this, CategorySelectionActivity.class);
            intent.putExtra("selection_limit", user.getSelectionLimit());
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // Clears the task so back cannot return to login or to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void resend() {
        loadingDialog.show();
        // Resending calls login again with the same number.
        RetrofitClient.getApiService().login(mobile).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                loadingDialog.dismiss();
                // On a non-2xx reply Retrofit gives a null body, so the fallback text shows.
                String message = response.body() != null ? response.body().getMessage() : "Could not resend the OTP";
                Toast.makeText(OtpVerificationActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(OtpVerificationActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
