/*
 * Login screen that takes a mobile number, asks the server through RetrofitClient to start login
 * and routes the user by the reply. A result of "1" opens OtpVerificationActivity with the number,
 * and any other result opens SignUpActivity with it. A loading dialog covers the request. The
 * pending call is kept in loginCall so onDestroy can cancel it, and onFailure ignores that
 * cancelled call. HTTP errors show the server's parsed message when one is present, otherwise a
 * generic one.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galnenex.education.R;
import com.galnenex.education.api.ApiError;
import com.galnenex.education.api.ErrorUtils;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.LoginResponse;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super so the layout draws behind the system bars, and the insets listener
        // below pads the content back out.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of the navigation bar and the keyboard sets the bottom padding, which
            // keeps the input above an open keyboard.
            int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(systemBars.left, systemBars.top,
                    systemBars.right, bottomPadding);
            // The insets are returned unconsumed so that child views still receive them.
            return insets;
        });

        EditText etMobileNumber = findViewById(R.id.etMobileNumber);
        TextView btnGetOtp      = findViewById(R.id.btnGetOtp);
        TextView btnCreateAccount = findViewById(R.id.btnCreateAccount);
        View btnBack            = findViewById(R.id.btnBack);

        btnGetOtp.setOnClickListener(v -> {
            String mobile = etMobileNumber.getText().toString().trim();
            // Only the length is checked. Nine characters are rejected, and any ten or more are
            // accepted as they are.
            if (mobile.length() < 10) {
                Toast.makeText(this, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show();
                return;
            }
            performLogin(mobile);
        });
        
        btnCreateAccount.setOnClickListener(v -> {
            startActivity(new Intent(this, SignUpActivity.class));
        });

        btnBack.setOnClickListener(v -> onBackPressed());
    }

    private void performLogin(String mobile) {
        // Every response and failure path below hides the dialog, except the cancelled one.
        showLoadingDialog();

        // Kept in a field so onDestroy can cancel a request still in flight.
        loginCall = RetrofitClient.getApiService().login(mobile);
        loginCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                hideLoadingDialog();
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    if ("1".equals(loginResponse.getResult())) {
                        Toast.makeText(LoginActivity.this, loginResponse.getMessage(), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(LoginActivity.this, OtpVerificationActivity.class);
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        // Finishing keeps Back from returning to this screen once the OTP step has
                        // started.
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, loginResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        // Otherwise open the Sign-Up screen
                        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                        intent.putExtra("mobile", mobile);
                        // This screen is not finished here, so Back from sign-up returns to login.
                        startActivity(intent);
                    }
                } else {
                    // Reads the error body. A null result or a missing message falls back to the
                    // generic text.
                    ApiError error = ErrorUtils.parseError(response);
                    if (error != null && error.getMessage() != null) {
                        Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "Server error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Cancelled when the screen is destroyed; there is nothing left to update.
                if (call.isCanceled()) return;
                hideLoadingDialog();
                // A timeout and an unknown host get their own messages. Any other failure shows
                // its exception message.
                if (t instanceof SocketTimeoutException) {
                    Toast.makeText(LoginActivity.this, "Request timed out. Please check your internet.", Toast.LENGTH_SHORT).show();
                } else if (t instanceof UnknownHostException) {
                    Toast.makeText(LoginActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private Call<LoginResponse> loginCall;

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit call onFailure with isCanceled() true, which returns early.
        if (loginCall != null) loginCall.cancel();
        // Dismissed before the window goes away, so no dialog is left showing for a destroyed
        // screen.
        hideLoadingDialog();
        super.onDestroy();
    }

    /**
     * Built on first use in showLoadingDialog and reused for later requests.
     */
    private AlertDialog loadingDialog;

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_lottie_loading, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            // Not cancelable by the user, so only hideLoadingDialog closes it.
            builder.setCancelable(false);
            loadingDialog = builder.create();
            if (loadingDialog.getWindow() != null) {
                // A transparent window background leaves only the inflated loading layout visible.
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // Safe to call before the dialog exists or after it has closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
