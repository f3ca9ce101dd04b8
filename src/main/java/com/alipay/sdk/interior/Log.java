package com.alipay.sdk.interior;

import android.content.Context;
import android.os.SystemClock;

import com.alipay.sdk.m.k.a;
import com.alipay.sdk.m.s.b;
import com.alipay.sdk.m.u.e;

public class Log {

    /**
     * Seconds since boot from elapsedRealtime, so wall-clock changes don't affect it; stays 0
     * until the first upload.
     */
    public static long lastUploadTime = 0L;

    public static void setLogCallback(ISdkLogCallback callback) {
        e.b(callback);
    }

    public static boolean uploadLogIfDue(Context context) {
        boolean result = true;

        try {
            b.aq().a(context);

            // Upload at most once every 600 seconds
            long currentTimeSeconds = SystemClock.elapsedRealtime() / 1000L;
            if (lastUploadTime != 0L && currentTimeSeconds - lastUploadTime < 600L) {
                result = false;
            } else {
                // Stamped before uploading, so a throwing upload still waits 600 seconds before
                // the next try.
                lastUploadTime = currentTimeSeconds;
                a.a(context);
            }
        } catch (Exception ex) {
            e.a(ex);
            result = false;
        }

        return result;
    }

    public interface ISdkLogCallback {
        void onLog(String msg);
    }
}
