/*
 * Gson fills this from a selection reply: a status, a message and data holding the limit, the
 * selected count and the list of selected ids.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectionResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private SelectionData data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public SelectionData getData() { return data; }

    public static class SelectionData {

        @SerializedName("limit")
        private int limit;

        /**
         * selected_count and the size of selected_ids come from separate keys. Nothing here checks
         * that they agree, and the list stays null when its key is absent.
         */
        @SerializedName("selected_count")
        private int selectedCount;

        @SerializedName("selected_ids")
        private List<Integer> selectedIds;

        public int getLimit() { return limit; }
        public int getSelectedCount() { return selectedCount; }
        public List<Integer> getSelectedIds() { return selectedIds; }
    }
}
