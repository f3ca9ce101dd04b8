// Stand-in for the share library's listener: the maker's share library is not served by any
// registry. Written in Java so that callers may override onShareError with a nullable or a
// non-null exception alike; every member has a default, since each caller overrides a different set.
package com.liulishuo.share.util;

/**
 * Outcome of one share request, keyed by the share channel. {@link ShareCallbackManager} calls
 * these when the WeChat result comes back.
 */
public interface ShareListener {

    default void onShareStart(int channel) {
    }

    /** The request has been handed to WeChat. */
    default void onSendShare(int channel) {
    }

    default void onShareSuccess(int channel) {
    }

    default void onShareCancel(int channel) {
    }

    /** A failed share; forwards to {@link #onShareError}. */
    default void onShareFailed(int channel, Exception e) {
        onShareError(channel, e);
    }

    default void onShareError(int channel, Exception e) {
    }

    /** Called after success, cancel or failure. */
    default void onShareFinish(int channel) {
    }
}
