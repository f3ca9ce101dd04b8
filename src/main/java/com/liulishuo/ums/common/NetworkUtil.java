package com.liulishuo.ums.common;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP for the UMS worker threads: posting event batches and error reports, and reading
 * the remote config. Errors become results, never exceptions.
 */
public class NetworkUtil {
    private static final String TAG = "UMS.NetworkUtil";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** Where {@link #report} sends; set by UmsAgent.init. */
    private static volatile String reportUrl;

    public static void setReportUrl(String url) {
        reportUrl = url;
    }

    /** POSTs {@code content} (JSON text) to {@code url}. */
    public static HttpResult post(String url, String content) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(JSON, content == null ? "" : content))
                    .build();
            return execute(request);
        } catch (IllegalArgumentException e) {
            return new HttpResult(HttpResult.STATUS_NETWORK_ERROR, 0, null, e.toString());
        }
    }

    /** GETs {@code url}: the body of a 2xx answer, else null. */
    public static String get(String url) {
        if (TextUtils.isEmpty(url)) return null;
        try {
            HttpResult result = execute(new Request.Builder().url(url).get().build());
            return result.getStatus() == HttpResult.STATUS_OK ? result.getResponse() : null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad url " + url, e);
            return null;
        }
    }

    /** Sends an error report; with no report URL set, nothing is sent. */
    public static HttpResult report(String json) {
        String url = reportUrl;
        if (TextUtils.isEmpty(url)) {
            return new HttpResult(HttpResult.STATUS_NETWORK_ERROR, 0, null, "no report url");
        }
        return post(url, json);
    }

    /** The JSON object in {@code content}, or null when it holds none. */
    public static JSONObject parseJson(String content) {
        if (TextUtils.isEmpty(content)) return null;
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            Log.e(TAG, "not a JSON object: " + content, e);
            return null;
        }
    }

    private static HttpResult execute(Request request) {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            int status = response.isSuccessful() ? HttpResult.STATUS_OK : HttpResult.STATUS_HTTP_ERROR;
            return new HttpResult(status, response.code(), body, response.message());
        } catch (IOException e) {
            return new HttpResult(HttpResult.STATUS_NETWORK_ERROR, 0, null, e.toString());
        }
    }
}
