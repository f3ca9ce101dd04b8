package com.liulishuo.ums.common;

/**
 * The outcome of one UMS HTTP call. {@link #getStatus()} is {@link #STATUS_OK} for a 2xx answer,
 * {@link #STATUS_HTTP_ERROR} for another answer and {@link #STATUS_NETWORK_ERROR} when no answer
 * came; callers treat any non-zero status as a failed upload.
 */
public class HttpResult {
    public static final int STATUS_OK = 0;
    public static final int STATUS_HTTP_ERROR = 1;
    public static final int STATUS_NETWORK_ERROR = 2;

    private final int status;
    private final int httpCode;
    private final String response;
    private final String message;

    public HttpResult(int status, int httpCode, String response, String message) {
        this.status = status;
        this.httpCode = httpCode;
        this.response = response;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpResult{status=" + status + ", httpCode=" + httpCode + ", message=" + message + "}";
    }
}
