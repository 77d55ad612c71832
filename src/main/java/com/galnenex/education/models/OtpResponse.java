/*
 * Gson model of the OTP check reply: result and message sit at the top level, and the nested Data
 * carries the session token and the user's profile and plan counters. All fields are read-only
 * after parsing. A missing int key parses as 0, and a missing string key stays null.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to check_otp: on result "1", data carries the session token and the user.
 */
public class OtpResponse {
    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Data data;

    public String getResult() { return result; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        @SerializedName("api_token")
        private String apiToken;

        @SerializedName("name")
        private String name;

        @SerializedName("contact_number")
        private String contactNumber;

        @SerializedName("email")
        private String email;

        @SerializedName("referral_code")
        private String referralCode;

        /**
         * A plain int, so an absent or null coins value reads as 0.
         */
        @SerializedName("coins")
        private int coins;

        @SerializedName("user_type")
        private String userType;

        /**
         * Boxed so that an absent or null value stays null rather than becoming 0, unlike the int
         * fields here.
         */
        @SerializedName("pin_key_id")
        private Integer pinKeyId;

        /**
         * How many categories the user's plan lets them pick; 0 without a plan.
         */
        @SerializedName("selection_limit")
        private int selectionLimit;

        /**
         * Read alongside selectionLimit; with a limit of 3 and a count of 1, two picks remain, and
         * both are 0 when absent.
         */
        @SerializedName("selected_count")
        private int selectedCount;

        public String getApiToken() { return apiToken; }
        public String getName() { return name; }
        public String getContactNumber() { return contactNumber; }
        public String getEmail() { return email; }
        public String getReferralCode() { return referralCode; }
        public int getCoins() { return coins; }
        public String getUserType() { return userType; }
        public Integer getPinKeyId() { return pinKeyId; }
        public int getSelectionLimit() { return selectionLimit; }
        public int getSelectedCount() { return selectedCount; }
    }
}
