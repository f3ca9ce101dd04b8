package com.ut.device;

import android.content.Context;

/**
 * Static forwarding layer; v and eu delegate to same-named methods in
 * com.ta.utdid2.device.UTDevice.
 */
public class UTDevice {
    /**
     * @return UTDID
     */
    public static String v(Context context) {
        return com.ta.utdid2.device.UTDevice.v(context);
    }

    /**
     * @return UTDID
     */
    @Deprecated
    public static String eu(Context context) {
        return com.ta.utdid2.device.UTDevice.eu(context);
    }

    /**
     * Does nothing; the callback is never invoked.
     */
    @Deprecated
    public static void a(String appKey, String appSecret, Context context, AidCallback aidListener) {

    }

    /**
     * @return always an empty string
     */
    @Deprecated
    public static String a(String appKey, String appSecret, Context context) {
        // Result is never null, so callers test for emptiness, not null.
        return "";
    }
}
