package com.liulishuo.havok;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Receives results and notification events; the instance given to Havok.setup is kept and returned
 * by Havok.getCallback.
 */
public interface HavokCallback {

    void onResult(int method,
                  String resultMessage,
                  String description,
                  String data);

    void onNotificationArrived(@NonNull String fullOptions);

    void onNotificationDismissed(@NonNull String fullOptions);

    void onEvent(@NonNull String name, @NonNull Bundle bundle);

    /**
     * A push notification is clicked and causes an activity to open
     *
     * @param fullOptions the decoded options of the notification
     */
    void onNotificationOpen(String fullOptions);
}
