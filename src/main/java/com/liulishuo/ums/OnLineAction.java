/*
 * Runs UMS background networking. The constructor builds a Config from the data source, records
 * connectivity and registers a connectivity-change receiver that calls startTasks. startTasks
 * starts threads, but only while the network is up and Config is not stopped: a config fetch, a
 * heartbeat loop unless heartbeats are stopped, and an upload loop for pending files. A successful
 * fetch writes the remote values into Config and calls startTasks again, so the other loops use
 * the new host and intervals. The receiver and every thread share networkAvailable, and each loop
 * ends once it reads false.
 */
package com.liulishuo.ums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.liulishuo.brick.util.FileHelper;
import com.liulishuo.brick.util.NetWorkHelper;
import com.liulishuo.brick.util.RunTimeHelper;
import com.liulishuo.ums.common.CommonUtil;
import com.liulishuo.ums.common.HttpResult;
import com.liulishuo.ums.common.NetworkUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OnLineAction {

    /**
     * The receiver writes this flag and every task loop reads it.
     */
    private boolean networkAvailable = false;
    private static final String TAG = "UMS.OnLineAction";
    /**
     * Delay between failed config fetch attempts; the heartbeat period itself comes from Config.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 60 * 1000;

    private ConfigInfoTask configInfoTask = null;
    /**
     * Replaced by a new thread whenever startTasks finds the previous one finished.
     */
    private BeartBeatTask heartBeatTask;
    private UploadDataTask uploadDataTask;

    /**
     * Epoch milliseconds of the last heartbeat; 0 lets the first sendHeartBeat send at once.
     */
    private long lastHeartBeatTime = 0;

    private Config config;

    private IOnLineData dataSource;


    /**
     * Registers a receiver on the app context immediately, so each constructed instance adds its
     * own receiver.
     */
    OnLineAction(IOnLineData dataSource) {
        this.dataSource = dataSource;
        config = new Config(this.dataSource.getAppContext(), this.dataSource.getServerHost());
        networkAvailable = NetWorkHelper.isNetworkAvailable(this.dataSource.getAppContext());
        registerNetworkReceiver();
    }

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    private boolean isAppOnForeground() {
        return RunTimeHelper.isForeground(dataSource.getAppContext());
    }

    Config getConfig() {
        return config;
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the broadcast to the Sensors Data tracking helper before handling it.
                PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
                networkAvailable = NetWorkHelper.isNetworkAvailable(dataSource.getAppContext());
                if (!config.isStop()) {
                    startTasks();
                }
            }
        };
        dataSource.getAppContext().registerReceiver(receiver, filter);
    }

    /**
     * Synchronized so that the receiver and ConfigInfoTask cannot both create the same thread.
     */
    synchronized void startTasks() {
        if (!networkAvailable || config.isStop()) {
            return;
        }

        // Started at most once per instance and before the host check, so a remote config can
        // supply the host; the field is never cleared, so a finished fetch is not retried.
        if (configInfoTask == null) {
            configInfoTask = new ConfigInfoTask();
            configInfoTask.start();
        }

        if (TextUtils.isEmpty(config.getHost())) {
            return;
        }

        if (!config.isStopHeartbeat()) {
            // The isAlive check lets a loop that ended, for example when the app went to the
            // background, be restarted by a later call.
            if (heartBeatTask == null || !heartBeatTask.isAlive()) {
                heartBeatTask = new BeartBeatTask();
                heartBeatTask.start();
            }
        }

        if (uploadDataTask == null || !uploadDataTask.isAlive()) {
            uploadDataTask = new UploadDataTask();
            uploadDataTask.start();
        }
    }


    /**
     * Applies only the keys present. Intervals arrive in seconds and are stored in milliseconds:
     * "batch_interval": 3 stores 3000, which getBatchInterval raises to 5000. Returns false on
     * unparsable content or a wrongly typed value; keys applied before that failure stay stored.
     */
    private boolean applyRemoteConfig(String content) {
        JSONObject jsonObj = NetworkUtil.parseJson(content);
        if (jsonObj == null) {
            return false;
        }

        try {
            if (jsonObj.has("host")) {
                config.setHost(jsonObj.getString("host"));
            }
            if (jsonObj.has("batch_size")) {
                config.setBatchSize(jsonObj.getInt("batch_size"));
            }
            if (jsonObj.has("batch_interval")) {
                config.setBatchInterval(jsonObj.getLong("batch_interval") * 1000);
            }
            if (jsonObj.has("heartbeat_interval")) {
                config.setHeartbeatInterval(jsonObj.getLong("heartbeat_interval") * 1000);
            }
            if (jsonObj.has("stop")) {
                config.setStop(jsonObj.getBoolean("stop"));
            }
            if (jsonObj.has("stop_heartbeat")) {
                config.setStopHeartbeat(jsonObj.getBoolean("stop_heartbeat"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }

        return true;
    }

    private void sendHeartBeat() {
        if(!isAppOnForeground()){
            // 进入background进程，心跳会自动停止
            return;
        }

        //检查心跳控制
        long diffTime = System.currentTimeMillis() - lastHeartBeatTime;
        // Because lastHeartBeatTime starts at 0, the first call always sends.
        if (diffTime > config.getHeartbeatInterval()) {
            Log.d(TAG, "heartBeat.start");

            // The timestamp is set before the host check, so a skipped send still waits a full
            // interval.
            lastHeartBeatTime = System.currentTimeMillis();
            String content = dataSource.getHeartBeatBody();
            if (config.getHost() == null || "".equals(config.getHost())) {
                return;
            }
            // The post result is ignored, so a failed heartbeat is not retried.
            NetworkUtil.post(config.getDataCollectUrl(), content);
            if(UmsAgent.getInstance().isDebug()){
                Log.d("LLS_UMS_LOG", "do heartbeat action");
            }
        }
    }

    /**
     * Posts each existing pending file in order and skips paths that are gone. A file is deleted
     * on HTTP OK, on empty content, or on any exception while reading or posting. The first non-OK
     * response is reported and ends the pass with false, leaving that file and later ones for the
     * next pass.
     */
    private boolean uploadPendingFiles() {
        ArrayList<String> pendingPaths = CommonUtil.getFilePaths(dataSource.getPendingFilePaths());
        if (pendingPaths == null || pendingPaths.size() <= 0) {
            return true;
        }

        for (String path : pendingPaths) {
            if (new File(path).exists()) {
                try {
                    String toUploadJsonStr = CommonUtil.readFile(dataSource.getAppContext(), path);
                    if (TextUtils.isEmpty(toUploadJsonStr)) {
                        FileHelper.deleteFile(path);
                        continue;
                    }
                    HttpResult httpResult = NetworkUtil.post(config.getDataCollectUrl(), toUploadJsonStr);
                    if (httpResult.getStatus() == HttpResult.STATUS_OK) {
                        FileHelper.deleteFile(path);
                    } else {
                        handleUploadResult(httpResult);
                        return false;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.toString(), e);
                    FileHelper.deleteFile(path);
                }
            }
        }
        return true;
    }

    private boolean hasPendingFiles() {
        ArrayList<String> pendingPaths = CommonUtil.getFilePaths(dataSource.getPendingFilePaths());
        return pendingPaths != null && pendingPaths.size() > 0;
    }

    /**
     * Builds a report body from the failed result and sends it; exceptions are only logged, so the
     * upload loop keeps running.
     */
    private void handleUploadResult(HttpResult httpResult) {
        try {
            String uploadJson = dataSource.buildUploadBody(httpResult);
            if (!TextUtils.isEmpty(uploadJson)) {
                NetworkUtil.report(uploadJson);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * At most 10 passes per thread start. A failed pass waits 10 seconds, while a successful one
     * goes straight back to the pending-file check.
     */
    class UploadDataTask extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "UploadDataTask.Thread.Run");
            int n = 1;
            while (n <= 10 && networkAvailable && hasPendingFiles()) {
                n++;
                if (!uploadPendingFiles()) {
                    try {
                        Thread.sleep(1000 * 10);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            Log.d(TAG, "UploadDataTask.Thread.Finish");
        }
    }

    /**
     * Makes up to 5 attempts, 60 seconds apart, while the network is up and the app is in the
     * foreground. The first success calls startTasks and ends the thread.
     */
    class ConfigInfoTask extends Thread {
        private int num = 0;

        @Override
        public void run() {
            num = 0;
            while (networkAvailable && isAppOnForeground() && num < 5) {
                Log.d(TAG, "ConfigInfoTask.Thread.do");

                if (applyRemoteConfig(dataSource.getConfigInfoJson())) {
                    startTasks();
                    break;
                } else {
                    try {
                        sleep(HEARTBEAT_INTERVAL_MS);
                    } catch (Exception ignore) {
                    }
                }
                num++;
            }

            Log.d(TAG, "ConfigInfoTask.Thread.Finish");
        }
    }

    /**
     * Each round sends a heartbeat and then sleeps for the configured interval. The interval is
     * read again every round, so remote changes apply on the next sleep.
     */
    class BeartBeatTask extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "BeartBeatTask.Thread.Run");
            while (networkAvailable && isAppOnForeground()) {
                sendHeartBeat();
                try {
                    Thread.sleep(config.getHeartbeatInterval());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            Log.d(TAG, "BeartBeatTask.Thread.Finish");
        }
    }
}
