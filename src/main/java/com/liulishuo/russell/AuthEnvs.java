package com.liulishuo.russell;

import android.content.Context;

/**
 * Reads {@link AuthEnv}'s device id. Kotlin code can't: from API 34 on, Context has its own
 * getDeviceId() (an int), and Kotlin resolves {@code context.deviceId} to that instead of the
 * AuthEnv extension. Java calls the AuthEnv getter by its name.
 */
public final class AuthEnvs {
    private AuthEnvs() {
    }

    /** The device id that {@code env} reports for {@code context}. */
    public static String deviceId(AuthEnv env, Context context) {
        return env.getDeviceId(context);
    }
}
