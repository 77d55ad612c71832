/*
 * Gson fills this from a referral history response: a status, a message and a data block. That
 * block holds the user's referral code, coin total, referral and purchase counts, and one page of
 * referred users. ReferredUsersContainer parses only the current page number and that page's
 * users; with no last page or total, this class alone cannot tell whether more pages exist. Each
 * ReferredUser carries an id, name, contact number, join time, coins and a purchased-course count.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferralHistoryResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private ReferralData data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public ReferralData getData() { return data; }

    public static class ReferralData {
        @SerializedName("my_referral_code")
        private String myReferralCode;

        /**
         * Coin and count fields are ints and become 0 when their keys are missing.
         */
        @SerializedName("my_coins")
        private int myCoins;

        @SerializedName("total_referred")
        private int totalReferred;

        @SerializedName("total_purchases")
        private int totalPurchases;

        /**
         * This is null when the response has no referred_users object, so getReferredUsers needs a
         * null check before getData.
         */
        @SerializedName("referred_users")
        private ReferredUsersContainer referredUsers;

        public String getMyReferralCode() { return myReferralCode; }
        public int getMyCoins() { return myCoins; }
        public int getTotalReferred() { return totalReferred; }
        public int getTotalPurchases() { return totalPurchases; }
        public ReferredUsersContainer getReferredUsers() { return referredUsers; }
    }

    public static class ReferredUsersContainer {
        @SerializedName("current_page")
        private int currentPage;

        @SerializedName("data")
        private List<ReferredUser> data;

        public int getCurrentPage() { return currentPage; }
        public List<ReferredUser> getData() { return data; }
    }

    public static class ReferredUser {
        @SerializedName("id")
        private int id;

        @SerializedName("name")
        private String name;

        @SerializedName("contact_number")
        private String contactNumber;

        /**
         * joined_at stays a raw string; no date parsing happens here.
         */
        @SerializedName("joined_at")
        private String joinedAt;

        @SerializedName("coins")
        private int coins;

        /**
         * This is a per-user count, distinct from total_purchases in ReferralData; nothing here
         * checks that the per-user values add up to that total.
         */
        @SerializedName("purchased_courses")
        private int purchasedCourses;

        public int getId() { return id; }
        public String getName() { return name; }
        public String getContactNumber() { return contactNumber; }
        public String getJoinedAt() { return joinedAt; }
        public int getCoins() { return coins; }
        public int getPurchasedCourses() { return purchasedCourses; }
    }
}
