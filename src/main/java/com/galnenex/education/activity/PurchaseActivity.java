/*
 * Lists plans from getPlans and takes a chosen plan through payment in three server steps.
 * createOrder asks the server for an order, startPayment opens the Razorpay Checkout with that
 * order, and onPaymentSuccess sends the returned order id, payment id and signature to
 * verifyPayment. The chosen plan is kept in selectedPlan, so the checkout description and the
 * error dialog's retry can use it. The activity is itself the checkout result listener, so
 * outcomes arrive in onPaymentSuccess and onPaymentError. An activation key typed into a dialog
 * goes to applyActivationCode instead. Either route finishes the screen only on a server result of
 * "1".
 */
package com.galnenex.education.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.adapter.PlanAdapter;
import com.galnenex.education.api.RetrofitClient;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.models.OrderResponse;
import com.galnenex.education.models.Plan;
import com.galnenex.education.models.PlanResponse;
import com.galnenex.education.models.VerifyResponse;
import com.galnenex.education.util.LoadingDialog;
import com.galnenex.education.util.PreferenceManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plans to buy. A chosen plan gets a server order, which the payment checkout then takes; a
 * payment only counts once the server has verified it. An activation key is the other way in.
 */
public class PurchaseActivity extends AppCompatActivity implements PaymentResultWithDataListener {

    private PreferenceManager preferenceManager;
    private LoadingDialog loadingDialog;
    private PlanAdapter adapter;
    /**
     * Set at the start of createOrder and read later by startPayment and the retry button; null
     * until a plan is tapped.
     */
    private Plan selectedPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.purchase_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        preferenceManager = new PreferenceManager(this);
        loadingDialog = new LoadingDialog(this);

        RecyclerView rvPlans = findViewById(R.id.rvPlans);
        rvPlans.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a plan goes straight to createOrder with that plan.
        adapter = new PlanAdapter(new ArrayList<>(), this::createOrder);
        rvPlans.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnActivationKey).setOnClickListener(v -> showActivationDialog());

        // Plans load once per creation, not on resume.
        fetchPlans();
    }

    private void fetchPlans() {
        loadingDialog.show();
        RetrofitClient.getApiService().getPlans(preferenceManager.getApiToken()).enqueue(new Callback<PlanResponse>() {
            @Override
            public void onResponse(Call<PlanResponse> call, Response<PlanResponse> response) {
                loadingDialog.dismiss();
                // A 2xx reply with no data list counts as a failure, and the list stays empty.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    adapter.updateData(response.body().getData());
                } else {
                    Toast.makeText(PurchaseActivity.this, "Failed to load plans", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PlanResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(PurchaseActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createOrder(Plan plan) {
        // Stored before the request, so a retry after any later failure re-orders the same plan.
        selectedPlan = plan;
        loadingDialog.show();
        RetrofitClient.getApiService().createOrder(preferenceManager.getApiToken(), plan.getId()).enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                loadingDialog.dismiss();
                OrderResponse body = response.body();
                // Needs a 2xx status, result "1" and an order; anything else shows the server's
                // message when there is a body.
                if (response.isSuccessful() && body != null && "1".equals(body.getResult()) && body.getOrder() != null) {
                    startPayment(body.getOrder());
                } else {
                    Toast.makeText(PurchaseActivity.this, body != null ? body.getMessage() : "Could not create the order", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(PurchaseActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startPayment(OrderResponse.Order order) {
        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(R.string.app_name));
            options.put("description", selectedPlan.getName());
            options.put("order_id", order.getId());
            // Amount and currency are passed as the server's order gives them; nothing is
            // recalculated here.
            options.put("amount", order.getAmount());
            options.put("currency", order.getCurrency());
            // Prefills the checkout contact with the saved mobile number.
            options.put("prefill", new JSONObject().put("contact", preferenceManager.getUserMobile()));
            // Opens the checkout UI; its result comes back to this activity through the listener
            // methods below.
            new Checkout().open(this, options);
        } catch (JSONException e) {
            // A JSONException while building the options shows the error dialog, whose retry
            // creates a fresh order.
            showPaymentError("Could not start the payment");
        }
    }

    /**
     * The checkout's success is not taken as final. The order id, payment id and signature go to
     * the server, and only a result of "1" there shows its message and closes the screen.
     */
    @Override
    public void onPaymentSuccess(String paymentId, PaymentData data) {
        loadingDialog.show();
        RetrofitClient.getApiService().verifyPayment(preferenceManager.getApiToken(), data.getOrderId(), paymentId,
                data.getSignature()).enqueue(new Callback<VerifyResponse>() {
            @Override
            public void onResponse(Call<VerifyResponse> call, Response<VerifyResponse> response) {
                loadingDialog.dismiss();
                VerifyResponse body = response.body();
                if (response.isSuccessful() && body != null && "1".equals(body.getResult())) {
                    Toast.makeText(PurchaseActivity.this, body.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Failed verification reuses the error dialog, whose retry starts a new order
                    // rather than re-verifying this payment.
                    showPaymentError(body != null ? body.getMessage() : "Payment could not be verified");
                }
            }

            @Override
            public void onFailure(Call<VerifyResponse> call, Throwable t) {
                loadingDialog.dismiss();
                showPaymentError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Shows the checkout's response string as it arrives.
     */
    @Override
    public void onPaymentError(int code, String response, PaymentData data) {
        showPaymentError(response);
    }

    /**
     * Builds a fresh dialog each time. Try again dismisses it and calls createOrder for
     * selectedPlan, which restarts the whole order, checkout and verify chain.
     */
    private void showPaymentError(String message) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_payment_error, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message);
        view.findViewById(R.id.btnTryAgain).setOnClickListener(v -> {
            dialog.dismiss();
            createOrder(selectedPlan);
        });
        view.findViewById(R.id.btnDismiss).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showActivationDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_activation_key, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        EditText etCode = view.findViewById(R.id.etActivationCode);
        view.findViewById(R.id.btnCloseActivation).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnSubmitActivation).setOnClickListener(v -> {
            String code = etCode.getText().toString().trim();
            // A blank or spaces-only key is rejected and the dialog stays open.
            if (code.isEmpty()) {
                Toast.makeText(this, "Please enter an activation key", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog closes before the request, so a rejected key must be typed again.
            dialog.dismiss();
            applyActivationCode(code);
        });
        dialog.show();
    }

    private void applyActivationCode(String code) {
        loadingDialog.show();
        RetrofitClient.getApiService().applyActivationCode(preferenceManager.getApiToken(), code).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                loadingDialog.dismiss();
                LoginResponse body = response.body();
                // The message shows whatever the result; the screen closes only on result "1". A
                // null body, as with a non-2xx reply, shows the fallback.
                Toast.makeText(PurchaseActivity.this, body != null ? body.getMessage() : "Activation failed", Toast.LENGTH_LONG).show();
                if (body != null && "1".equals(body.getResult())) finish();
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(PurchaseActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
