package com.galnenex.education.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galnenex.education.util.Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One ApiService for the whole app. The server is Constant.APP_API_URL unless the system property
 * "lms.api.base_url" names another (a local server in tests and runs). Callbacks are delivered on
 * the main looper, as the screens' callbacks touch views and show toasts.
 */
public class RetrofitClient {

    public static final String BASE_URL_PROPERTY = "lms.api.base_url";

    private static ApiService apiService;
    private static String builtFor;

    public static synchronized void init(Context context) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, Constant.APP_API_URL);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        apiService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build()
                .create(ApiService.class);
        builtFor = baseUrl;
    }

    /**
     * Built on first use, and again when the base URL setting has changed since.
     */
    public static synchronized ApiService getApiService() {
        if (apiService == null || !builtFor.equals(System.getProperty(BASE_URL_PROPERTY, Constant.APP_API_URL))) {
            init(null);
        }
        return apiService;
    }
}
