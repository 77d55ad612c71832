/*
 * Declares the app's HTTP endpoints for Retrofit, which builds the implementation. Each method
 * only returns a Call, and nothing is sent until the caller enqueues or executes it. A Call can
 * run once, so a retry needs a fresh call or a clone. Paths are relative and resolve against the
 * base URL of the Retrofit instance that creates the service. Nearly every endpoint after sign-in
 * takes the api_token, and several write actions reuse LoginResponse as a generic reply type.
 */
package com.galnenex.education.api;

import com.galnenex.education.models.AudioResponse;
import com.galnenex.education.models.CategoryListResponse;
import com.galnenex.education.models.ContactUsResponse;
import com.galnenex.education.models.FavoriteGroupResponse;
import com.galnenex.education.models.FavoriteResponse;
import com.galnenex.education.models.GetProfileResponse;
import com.galnenex.education.models.GraphicsResponse;
import com.galnenex.education.models.HomeResponse;
import com.galnenex.education.models.ImageStoreResponse;
import com.galnenex.education.models.LoginResponse;
import com.galnenex.education.models.MyCoursesResponse;
import com.galnenex.education.models.OrderResponse;
import com.galnenex.education.models.OtpResponse;
import com.galnenex.education.models.PlanResponse;
import com.galnenex.education.models.ReferralHistoryResponse;
import com.galnenex.education.models.RegisterResponse;
import com.galnenex.education.models.SelectionResponse;
import com.galnenex.education.models.SubcategoryResponse;
import com.galnenex.education.models.VerifyResponse;
import com.galnenex.education.models.VideoResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Methods marked FormUrlEncoded send their Field values in the request body. The others are POSTs
 * with no body, and their Query values go into the URL, so the same token travels in different
 * places depending on the endpoint. Retrofit leaves out any Field or Query whose value is null.
 */
public interface ApiService {

    // --- Authentication ---
    @FormUrlEncoded
    @POST("register")
    Call<RegisterResponse> register(
            @Field("name") String name,
            @Field("contact_number") String contactNumber,
            @Field("activation_code") String activationCode,
            @Field("email") String email,
            @Field("referral_code") String referralCode
    );

    /**
     * Sends only the contact number; checkOtp later posts that number again together with the
     * code.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(
            @Field("contact_number") String contactNumber
    );

    @FormUrlEncoded
    @POST("logout")
    Call<LoginResponse> logout(
            @Field("api_token") String apiToken
    );

    /**
     * Logout and account deletion both post just the token and read the generic LoginResponse.
     */
    @FormUrlEncoded
    @POST("delete_account")
    Call<LoginResponse> deleteAccount(
            @Field("api_token") String apiToken
    );

    /**
     * The code travels as a String, so leading zeros in the entered value are kept.
     */
    @FormUrlEncoded
    @POST("check_otp")
    Call<OtpResponse> checkOtp(
            @Field("contact_number") String contactNumber,
            @Field("otp") String otp
    );

    // --- Home & Navigation ---
    @POST("homepage")
    Call<HomeResponse> getHomepage(
            @Query("api_token") String apiToken,
            @Query("search") String search
    );

    @POST("categories")
    Call<CategoryListResponse> getAllCategories(
            @Query("api_token") String apiToken
    );

    /**
     * category_id is a primitive int, so it is always sent. The audio lookup in
     * getAudioSubcategories sends the same kind of value under the key id instead.
     */
    @POST("subcategories")
    Call<SubcategoryResponse> getSubcategories(
            @Query("api_token") String apiToken,
            @Query("category_id") int categoryId
    );

    @POST("videos")
    Call<VideoResponse> getVideos(
            @Query("api_token") String apiToken,
            @Query("subcategory_id") int subcategoryId
    );

    // --- Video Actions ---
    @FormUrlEncoded
    @POST("video/save_progress")
    Call<LoginResponse> saveProgress(
            @Field("api_token") String apiToken,
            @Field("video_id") int videoId,
            @Field("last_position") int lastPosition,
            @Field("is_completed") int isCompleted
    );

    /**
     * Both ids are boxed Integers, so either can be null. Retrofit drops a null field, which lets
     * this one endpoint mark a video or an audio book by sending only the matching id.
     */
    @FormUrlEncoded
    @POST("video/favorite")
    Call<FavoriteResponse> favoriteVideo(
            @Field("api_token") String apiToken,
            @Field("video_id") Integer videoId,
            @Field("audio_book_id") Integer audioBookId
    );

    @POST("video/favorite_videos")
    Call<FavoriteGroupResponse> getFavoriteVideos(@Query("api_token") String apiToken);

    // --- Profile & Settings ---
    @POST("profile")
    Call<GetProfileResponse> getProfile(
            @Query("api_token") String apiToken
    );

    /**
     * Uses the same profile path as getProfile; here name and email travel as form fields in the
     * body instead of an empty-bodied request.
     */
    @FormUrlEncoded
    @POST("profile")
    Call<GetProfileResponse> updateProfile(
            @Field("api_token") String apiToken,
            @Field("name") String name,
            @Field("email") String email
    );

    @POST("referral-history")
    Call<ReferralHistoryResponse> getReferralHistory(
            @Query("api_token") String apiToken,
            @Query("type") String type
    );

    @POST("contactus")
    Call<ContactUsResponse> getContactUs(
            @Query("api_token") String apiToken
    );

    @POST("image_store")
    Call<ImageStoreResponse> getImageStore(
            @Query("api_token") String apiToken,
            @Query("page") int page
    );

    @POST("graphics")
    Call<GraphicsResponse> getGraphics(
            @Query("api_token") String apiToken
    );

    @FormUrlEncoded
    @POST("suggestion")
    Call<LoginResponse> sendSuggestion(
            @Field("api_token") String apiToken,
            @Field("number") String number,
            @Field("title") String title,
            @Field("description") String description
    );

    // --- Subscription & Payments ---
    @POST("plans")
    Call<PlanResponse> getPlans(
            @Query("api_token") String apiToken
    );

    @FormUrlEncoded
    @POST("activate_code")
    Call<LoginResponse> applyActivationCode(
            @Field("api_token") String apiToken,
            @Field("activation_code") String activationCode
    );

    /**
     * The plan id goes in the URL. The order, payment and signature values returned after checkout
     * are then passed to verifyPayment.
     */
    @POST("payment/create_order")
    Call<OrderResponse> createOrder(
            @Query("api_token") String apiToken,
            @Query("plan_id") int planId
    );

    /**
     * The three gateway values are posted as strings exactly as received; the outcome comes back
     * in VerifyResponse.
     */
    @FormUrlEncoded
    @POST("payment/verify_payment")
    Call<VerifyResponse> verifyPayment(
            @Field("api_token") String apiToken,
            @Field("razorpay_order_id") String razorpayOrderId,
            @Field("razorpay_payment_id") String razorpayPaymentId,
            @Field("razorpay_signature") String razorpaySignature
    );

    @POST("my-courses")
    Call<MyCoursesResponse> getMyCourses(
            @Query("api_token") String apiToken
    );


    // --- Audio (AudioBook) ---
    @POST("audio-categories")
    Call<CategoryListResponse> getAudioCategories(
            @Query("api_token") String apiToken,
            @Query("search") String search
    );

    /**
     * Unlike the other subcategory lookups, this one sends the category under the query key id
     * rather than category_id.
     */
    @POST("audio-subcategories")
    Call<SubcategoryResponse> getAudioSubcategories(
            @Query("api_token") String apiToken,
            @Query("id") int categoryId
    );

    @POST("audio-books")
    Call<AudioResponse> getAudioBooks(
            @Query("api_token") String apiToken,
            @Query("subcategory_id") int subcategoryId
    );

    /**
     * Mirrors video/save_progress for audio books. last_position and is_completed are plain ints,
     * so completion is sent as a number rather than a boolean.
     */
    @FormUrlEncoded
    @POST("audio/save_progress")
    Call<LoginResponse> saveAudioProgress(
            @Field("api_token") String apiToken,
            @Field("audio_book_id") int audioBookId,
            @Field("last_position") int lastPosition,
            @Field("is_completed") int isCompleted
    );

    // --- AudioBook ---

    @POST("audiobook/categories")
    Call<CategoryListResponse> getAudioBookCategories(
            @Query("api_token") String apiToken
    );

    /**
     * The audiobook/ paths repeat the category, subcategory and list flow of the audio endpoints,
     * keyed by category_id and subcategory_id.
     */
    @POST("audiobook/subcategories")
    Call<SubcategoryResponse> getAudioBookSubcategories(
            @Query("api_token") String apiToken,
            @Query("category_id") int categoryId
    );

    @POST("audiobook/list")
    Call<AudioResponse> getAudioBookList(
            @Query("api_token") String apiToken,
            @Query("subcategory_id") int subcategoryId
    );


    /**
     * Each id list is sent as one string, so the caller must join the selected ids into a single
     * value first. A null list is dropped from the form.
     */
    @FormUrlEncoded
    @POST("selection-categories")
    Call<SelectionResponse> submitCategorySelection(
            @Field("api_token") String apiToken,
            @Field("category_ids") String categoryIds,
            @Field("audio_category_ids") String audioCategoryIds
    );

}
