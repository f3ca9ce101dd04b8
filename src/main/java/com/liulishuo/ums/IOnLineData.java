/*
 * Supplies OnLineAction with the app context, server host, pending file list, and bodies for
 * config, heartbeat and upload-failure requests.
 */
package com.liulishuo.ums;

import android.app.Application;

import com.liulishuo.ums.common.HttpResult;

public interface IOnLineData {

    Application getAppContext();

    String getServerHost();

    String getPendingFilePaths();

    String buildUploadBody(HttpResult httpResult);

    String getConfigInfoJson();

    String getHeartBeatBody();

}
