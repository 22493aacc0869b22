package com.symerex.common.responses.bo;

/**
 * Response of the favorite and watchlist changes: one status per item sent,
 * {"statuses":[{"http_status":200,"resource":{"id":"..."}}]}, with an error when the item failed.
 */
public class BoGeneralResponse {
    public Status[] statuses;

    public static class Status {
        public int http_status;
        public Resource resource;
        public Error error;
    }

    public static class Resource {
        public String id;
    }

    public static class Error {
        public String error_code;
        public String error_detail;
        public String error_message;
    }
}
