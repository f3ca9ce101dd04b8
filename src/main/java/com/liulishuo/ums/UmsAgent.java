package com.liulishuo.ums;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.ums.common.CommonUtil;
import com.liulishuo.ums.common.HttpResult;
import com.liulishuo.ums.common.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UMS analytics client of this process. Events ({@link UmsEvent}) are collected in a batch;
 * a batch that reaches the configured size or age is written to a file of the pending directory,
 * and {@link OnLineAction} uploads those files, sends the heartbeat and reads the remote config
 * ({@link #init}'s config URL; its server also takes the uploads unless the config names another
 * host). Events recorded before {@link #init} are dropped.
 */
public class UmsAgent implements IOnLineData {
    private static final String TAG = "UMS.UmsAgent";
    private static final UmsAgent instance = new UmsAgent();

    private Application app;
    private String configUrl;
    private String appId;
    private String appKey;
    private volatile String userId;
    private String channel;
    private String deviceId;
    private volatile boolean debug;

    private OnLineAction onLineAction;
    private final PageRoute pageRoute = new PageRoute();
    private JSONArray batch = new JSONArray();
    private long batchStart = 0;
    private int fileCount = 0;

    public static UmsAgent getInstance() {
        return instance;
    }

    public synchronized void init(Application app, String configUrl, String appId, String appKey,
                                  String userId, String channel, String deviceId, String errorCollectUrl) {
        this.app = app;
        this.configUrl = configUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.userId = userId;
        this.channel = channel;
        this.deviceId = deviceId;
        NetworkUtil.setReportUrl(errorCollectUrl);
        if (onLineAction == null) {
            onLineAction = new OnLineAction(this);
        }
        onLineAction.startTasks();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Makes {@code pageName} the current page; the one before becomes its referrer. */
    synchronized void enterPage(String pageName, String category, Map<String, ?> params) {
        pageRoute.setRefPage(pageRoute.getPageName());
        pageRoute.setPageName(pageName == null ? "" : pageName);
        pageRoute.setPageTime(System.currentTimeMillis());
        record(EventType.TYPE_CODE_4, pageName, category, params);
    }

    /** Adds one event of {@code type} to the batch, with the current page and referrer. */
    synchronized void record(String type, String name, String category, Map<String, ?> params) {
        if (onLineAction == null) {
            Log.w(TAG, "event before init dropped: " + name);
            return;
        }
        try {
            JSONObject event = new JSONObject()
                    .put("type", type)
                    .put("name", name)
                    .put("category", category)
                    .put("page_name", pageRoute.getPageName())
                    .put("ref_page", pageRoute.getRefPage())
                    .put("user_id", userId)
                    .put("timestamp", System.currentTimeMillis())
                    .put("params", toJson(params));
            if (debug) Log.d("LLS_UMS_LOG", event.toString());
            if (batch.length() == 0) batchStart = System.currentTimeMillis();
            batch.put(event);
        } catch (JSONException e) {
            Log.e(TAG, "event " + name + " not recorded", e);
            return;
        }
        Config config = onLineAction.getConfig();
        if (batch.length() >= config.getBatchSize()
                || System.currentTimeMillis() - batchStart >= config.getBatchInterval()) {
            flush();
        }
    }

    /** Writes the batch to the pending directory and lets the uploader run. */
    synchronized void flush() {
        if (onLineAction == null || batch.length() == 0) return;
        try {
            JSONObject body = common().put("events", batch);
            String name = System.currentTimeMillis() + "_" + (fileCount++) + ".json";
            CommonUtil.writeNewFile(getPendingFilePaths(), name, body.toString());
            batch = new JSONArray();
        } catch (JSONException | IOException e) {
            Log.e(TAG, "batch not written", e);
            return;
        }
        onLineAction.startTasks();
    }

    private JSONObject common() throws JSONException {
        return new JSONObject()
                .put("app_id", appId)
                .put("app_key", appKey)
                .put("device_id", deviceId)
                .put("channel", channel)
                .put("user_id", userId)
                .put("temp_id", onLineAction.getConfig().getTempId());
    }

    private static JSONObject toJson(Map<String, ?> params) throws JSONException {
        JSONObject json = new JSONObject();
        if (params == null) return json;
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                json.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return json;
    }

    @Override
    public Application getAppContext() {
        return app;
    }

    /** The server of the config URL (scheme, host and port), or null when there is none. */
    @Override
    public String getServerHost() {
        Uri uri = TextUtils.isEmpty(configUrl) ? null : Uri.parse(configUrl);
        if (uri == null || uri.getScheme() == null || uri.getEncodedAuthority() == null) return null;
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    @Override
    public String getPendingFilePaths() {
        return new File(app.getFilesDir(), "ums_pending").getPath();
    }

    @Override
    public String buildUploadBody(HttpResult httpResult) {
        try {
            return common()
                    .put("type", "upload_failed")
                    .put("status", httpResult.getStatus())
                    .put("http_code", httpResult.getHttpCode())
                    .put("message", httpResult.getMessage())
                    .put("timestamp", System.currentTimeMillis())
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getConfigInfoJson() {
        return NetworkUtil.get(configUrl);
    }

    @Override
    public String getHeartBeatBody() {
        try {
            return common()
                    .put("type", "heartbeat")
                    .put("page_name", pageRoute.getPageName())
                    .put("timestamp", System.currentTimeMillis())
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
