/*
 * Stores UMS runtime settings in the private "umsconfig" SharedPreferences: collect host,
 * heartbeat and batch intervals, batch size, stop flags and a temporary user id. Each getter reads
 * its key with a default, and the interval and batch size getters raise values below a floor. Each
 * setter writes one key and commits synchronously, so values survive restarts.
 */
package com.liulishuo.ums;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class Config {

    private SharedPreferences preferences;
    /**
     * Used by getHost only when no "ums.host" value is stored; it is never empty after
     * construction.
     */
    private String defaultHost;
    private static final String dataCollectPath = "data_collect";


    public Config(Context context, String host) {
        preferences = context.getSharedPreferences("umsconfig", Context.MODE_PRIVATE);
        // A null or empty host falls back to the built-in default.
        if (TextUtils.isEmpty(host)) {
            defaultHost = "https://ums.example";
        } else {
            defaultHost = host;
        }
    }

    public String getDataCollectUrl(){
        String host = getHost();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            host = "https://" + host;
        }
        if (!host.endsWith("/")) {
            host = host + "/" + dataCollectPath;
        }else {
            host = host + dataCollectPath;
        }
        return host;
    }

    public String getHost() {
        // A stored host wins over defaultHost even when it is empty; the default applies only
        // while the key is absent.
        return preferences.getString("ums.host", defaultHost);
    }

    public void setHost(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ums.host", value);
        // commit writes to disk on the calling thread before returning.
        editor.commit();
    }

    //心跳间隔，至少5秒,默认60秒
    public long getHeartbeatInterval() {
        // The value is in milliseconds with a default of 60000; anything below 5000, including
        // zero or negatives, is returned as 5000.
        long interval = preferences.getLong("ums.interval.heartbeat", 60000);
        return Math.max(interval, 1000 * 5);
    }

    public void setHeartbeatInterval(long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ums.interval.heartbeat", value);
        editor.commit();
    }

    //发送事件间隔，至少5秒，默认10秒
    public long getBatchInterval() {
        // Default 10000 ms; a stored 2000 is returned as 5000.
        long interval = preferences.getLong("ums.interval.batch", 1000 * 10);
        return Math.max(interval, 1000 * 5);
    }

    public void setBatchInterval(long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ums.interval.batch", value);
        editor.commit();
    }

    /**
     * 是否停止
     */
    public boolean isStop() {
        return preferences.getBoolean("ums.stop", false);
    }

    public void setStop(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ums.stop", value);
        editor.commit();
    }

    /**
     * 是否单独停止心跳
     */
    public boolean isStopHeartbeat() {
        return preferences.getBoolean("ums.stop.stopheartbeat", false);
    }

    public void setStopHeartbeat(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ums.stop.stopheartbeat", value);
        editor.commit();
    }

    //传送事件数量
    public void setBatchSize(int batchSize) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ums.batch.size", batchSize);
        editor.commit();
    }

    //获取传送事件数量,至少50
    public int getBatchSize() {
        // The default and the floor are both 50, so a stored 20 yields 50 and only larger sizes
        // take effect.
        int batchSize = preferences.getInt("ums.batch.size", 50);
        return Math.max(batchSize, 50);
    }

    public String getTempId(){
        return getOrCreateTempId(false);
    }

    /**
     * Returns the stored id, or a new "tmp_" plus the 32 hex digits of a random UUID when isCreate
     * is true or nothing is stored. Because the new id is committed, later getTempId calls return
     * the same value.
     */
    public String getOrCreateTempId(boolean isCreate) {
        String tempId = preferences.getString("ums.user.tempid", "");
        if (isCreate || TextUtils.isEmpty(tempId)) {
            tempId = "tmp_" + UUID.randomUUID().toString().replace("-", "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ums.user.tempid", tempId);
            editor.commit();
        }

        return tempId;
    }

}
