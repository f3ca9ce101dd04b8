/*
 * Lazily builds one XPlatformPlugin shared by all callers, using a lock so concurrent first calls
 * still create it only once.
 */
package com.liulishuo.sprout.flutter;

import com.idlefish.flutterboost.XPlatformPlugin;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

class SproutBoostViewUtils {

    private static volatile XPlatformPlugin instance;

    private SproutBoostViewUtils() {
    }

    /**
     * Only the first call's platformChannel is used; arguments passed on later calls are ignored.
     */
    public static XPlatformPlugin getInstance(final PlatformChannel platformChannel) {
        if (instance == null) {
            synchronized (SproutBoostViewUtils.class) {
                if (instance == null) {
                    instance = new XPlatformPlugin(platformChannel);
                }
            }
        }
        return instance;
    }
}
