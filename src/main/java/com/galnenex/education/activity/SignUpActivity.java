/*
 * Collects a name and mobile number, checks both on the device, then sends them with three
 * optional fields through the shared ApiService. The reply decides whether the screen hands over
 * to OTP entry. onCreate wires the views and click listeners, register validates the input and
 * enqueues the call, and optional turns each blank optional field into null. The loading dialog is
 * shown before the call and dismissed first in both callbacks. Those callbacks run on the main
 * looper, as RetrofitClient sets, so they touch views and toasts directly.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.galnenex.education.models.RegisterResponse;
import com.galnenex.education.util.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a new user. On success the server has sent an OTP, so OTP entry opens with the number.
 * Empty optional fields are sent as absent.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read by register, so a tap can only work after onCreate has run.
     */
    private EditText etName, etMobile, etEmail, etActivationCode, etReferral;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enabled before setContentView so the window draws behind the system bars; the insets
        // listener below then pads the root to keep the fields clear of them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.signup_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard: a 48 px
            // bar with the keyboard closed gives 48, and an 800 px keyboard gives 800, so the form
            // stays above the keyboard; the insets are returned unconsumed for the children.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, Math.max(systemBars.bottom, ime.bottom));
            return insets;
        });

        loadingDialog = new LoadingDialog(this);
        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etEmail = findViewById(R.id.etEmail);
        etActivationCode = findViewById(R.id.etActivationCode);
        etReferral = findViewById(R.id.etReferral);
        TextView btnSignUp = findViewById(R.id.btnSignUp);
        TextView btnLoginNow = findViewById(R.id.btnLoginNow);
        View btnBack = findViewById(R.id.btnBack);

        // Prefills the number when the caller passed a "mobile" extra; without one the field
        // starts empty.
        String mobile = getIntent().getStringExtra("mobile");
        if (mobile != null) etMobile.setText(mobile);

        btnSignUp.setOnClickListener(v -> register());
        // LoginActivity stays open below sign-up, so going back reaches it.
        btnLoginNow.setOnClickListener(v -> finish());
        btnBack.setOnClickListener(v -> finish());
    }

    private void register() {
        String name = etName.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the trimmed length is tested: 9 characters are refused, and 10 or more are accepted
        // whatever they contain.
        if (mobile.length() < 10) {
            Toast.makeText(this, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        // The optional values go in the order activation code, email, referral, which must match
        // the parameter order of register in ApiService.
        RetrofitClient.getApiService().register(name, mobile, optional(etActivationCode),
                optional(etEmail), optional(etReferral)).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                loadingDialog.dismiss();
                // Success here needs a 2xx status and a parsed body; the server message is shown
                // whatever the result, so a refusal with result other than "1" leaves the user on
                // this screen to correct the form.
                if (response.isSuccessful() && response.body() != null) {
                    RegisterResponse body = response.body();
                    Toast.makeText(SignUpActivity.this, body.getMessage(), Toast.LENGTH_LONG).show();
                    // Comparing from the literal side keeps a null result from throwing and treats
                    // it as not registered.
                    if ("1".equals(body.getResult())) {
                        Intent intent = new Intent(SignUpActivity.this, OtpVerificationActivity.class);
                        // Passes the trimmed number captured when the button was tapped, not
                        // whatever the field holds now.
                        intent.putExtra("mobile", mobile);
                        startActivity(intent);
                        // Finishing removes sign-up from the stack, so back from OTP entry does
                        // not return here.
                        finish();
                    }
                } else {
                    // A non-2xx status or an empty body lands here; the parsed server message is
                    // preferred, and the generic text is used when parsing gives null or a null
                    // message.
                    ApiError error = ErrorUtils.parseError(response);
                    Toast.makeText(SignUpActivity.this, error != null && error.getMessage() != null
                            ? error.getMessage() : "Server error. Please try again.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(SignUpActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Trims and maps empty to null: "  " becomes "" and then null, while " AB12 " becomes "AB12".
     */
    private static String optional(EditText field) {
        String value = field.getText().toString().trim();
        return TextUtils.isEmpty(value) ? null : value;
    }
}
