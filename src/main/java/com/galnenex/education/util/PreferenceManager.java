/*
 * Wraps one private SharedPreferences file for session and profile data: an API token, user
 * details, a coin count, a pin key id, a user type and four social-link URLs. Each save method
 * writes through a single shared Editor and calls apply, so readers see the value at once while
 * the disk write happens in the background. Login state is only whether a token is stored.
 */
package com.galnenex.education.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private static final String PREF_NAME = "LMS_PREFS";

    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_MOBILE = "user_mobile";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_USER_COINS = "user_coins";
    private static final String KEY_PIN_KEY_ID = "pin_key_id";
    private static final String KEY_USER_TYPE = "user_type";

    private static final String KEY_INSTAGRAM_LINK = "instagram_link";
    private static final String KEY_FACEBOOK_LINK = "facebook_link";
    private static final String KEY_TWITTER_LINK = "twitter_link";
    private static final String KEY_YOUTUBE_LINK = "youtube_link";

    private final SharedPreferences sharedPreferences;
    /**
     * One Editor reused for every save; each apply commits whatever was put on it since the last
     * apply.
     */
    private final SharedPreferences.Editor editor;

    public PreferenceManager(Context context) {
        // MODE_PRIVATE keeps the file to this app, and every instance opens the same named file,
        // so values are shared across instances.
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /* ================= TOKEN ================= */

    public void saveApiToken(String token) {
        // Saving null removes the key, which makes isLoggedIn return false.
        editor.putString(KEY_API_TOKEN, token);
        editor.apply();
    }

    public String getApiToken() {
        // The null default tells a missing token apart from an empty one, which isLoggedIn relies
        // on.
        return sharedPreferences.getString(KEY_API_TOKEN, null);
    }

    /* ================= USER DETAILS ================= */
    public void saveUserDetails(String name, String mobile) {
        editor.putString(KEY_USER_NAME, name);
        editor.putString(KEY_USER_MOBILE, mobile);
        editor.apply();
    }

    public String getUserName() {
        // Missing string values read back as empty strings rather than null.
        return sharedPreferences.getString(KEY_USER_NAME, "");
    }
    public String getUserEmail() {
        return sharedPreferences.getString(KEY_USER_EMAIL, "");
    }

    public String getUserMobile() {
        return sharedPreferences.getString(KEY_USER_MOBILE, "");
    }

    public void saveUserEmail(String email) {
        editor.putString(KEY_USER_EMAIL, email);
        editor.apply();
    }

    public void saveReferralCode(String referralCode) {
        editor.putString(KEY_REFERRAL_CODE, referralCode);
        editor.apply();
    }

    public String getReferralCode() {
        return sharedPreferences.getString(KEY_REFERRAL_CODE, "");
    }

    public void saveUserCoins(int coins) {
        editor.putInt(KEY_USER_COINS, coins);
        editor.apply();
    }

    public int getUserCoins() {
        // No stored count reads as 0, the same as a saved 0.
        return sharedPreferences.getInt(KEY_USER_COINS, 0);
    }

    public void savePinKeyId(Integer id) {
        // A null id is stored as 0, so getPinKeyId cannot tell it apart from no saved id.
        if (id == null) {
            editor.putInt(KEY_PIN_KEY_ID, 0);
        } else {
            editor.putInt(KEY_PIN_KEY_ID, id);
        }
        editor.apply();
    }

    public int getPinKeyId() {
        return sharedPreferences.getInt(KEY_PIN_KEY_ID, 0);
    }

    public void saveUserType(String userType) {
        editor.putString(KEY_USER_TYPE, userType);
        editor.apply();
    }

    public String getUserType() {
        return sharedPreferences.getString(KEY_USER_TYPE, "");
    }

    public void saveSocialLinks(String insta, String fb, String tw, String yt) {
        // All four links are written in one apply; passing null for one removes it, so its getter
        // falls back to its built-in default.
        editor.putString(KEY_INSTAGRAM_LINK, insta);
        editor.putString(KEY_FACEBOOK_LINK, fb);
        editor.putString(KEY_TWITTER_LINK, tw);
        editor.putString(KEY_YOUTUBE_LINK, yt);
        editor.apply();
    }

    public String getInstagramLink() {
        // This default is returned until a link has been saved.
        return sharedPreferences.getString(KEY_INSTAGRAM_LINK, "https://www.instagram.com/sampleteacher/");
    }

    public String getFacebookLink() {
        return sharedPreferences.getString(KEY_FACEBOOK_LINK, "https://www.facebook.com/sampleteacher/");
    }

    public String getTwitterLink() {
        return sharedPreferences.getString(KEY_TWITTER_LINK, "https://x.com/sampleteacher");
    }

    public String getYoutubeLink() {
        return sharedPreferences.getString(KEY_YOUTUBE_LINK, "https://www.youtube.com/user/sampleteacher/videos");
    }

    public void clearAll() {
        // Removes every key in this file, the token included, so isLoggedIn returns false
        // afterwards.
        editor.clear();
        editor.apply();
    }

    public boolean isLoggedIn() {
        // True for any stored token, the empty string included; the token's value is not checked
        // further.
        return getApiToken() != null;
    }
}
