/*
 * Handles a tapped push notification. It takes Base64-encoded options from the intent's options
 * extra or, failing that, from the options query parameter of a havok URI, decodes them to a UTF-8
 * string and passes it to the Havok callback's onNotificationOpen. With a callback the activity
 * finishes after one second; with no options or no callback it finishes at once. Each lifecycle
 * step is also reported to ThanosActivityLifeCycle under one page ID created in onCreate.
 */
package com.liulishuo.havok;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.liulishuo.thanossdk.ThanosActivityLifeCycle;
import com.liulishuo.thanossdk.utils.TimeUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class NotificationOpenActivity extends Activity {

    /**
     * Set once in onCreate and passed with every lifecycle event, so all events from one activity
     * instance share the same ID.
     */
    public String thanos_random_page_id_activity_sakurajiang;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // page ID built from class name, hash code and a random UUID
        thanos_random_page_id_activity_sakurajiang = getLocalClassName() + "#" + this.hashCode() + "#" + UUID.randomUUID().toString();
        // Reported before super.onCreate, with the current time in microseconds.
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityCreated(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);

        super.onCreate(savedInstanceState);
        // Null when no encoded options are found or decoding fails.
        String options = decodeOptions(getIntent());
        if (isValid(options)) {
            HavokLog.d(TAG, "onCreate NotificationOpenActivity  options[" + options + "]");

            // getInstance builds the singleton if none exists; its callback stays null until
            // Havok.setup has run, and in that case the activity just finishes.
            HavokCallback havokCallback = Havok.getInstance().getCallback();
            if (havokCallback != null) {
                havokCallback.onNotificationOpen(options);
                // finish after a delay of 1000ms
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                // Returning skips the immediate finish below, leaving the activity open until the
                // delayed finish runs.
                return;
            }
        }
        finish();
    }

    private String decodeOptions(Intent intent) {
        try {
            String encodedOptions = getEncodedOptions(intent);
            HavokLog.d(TAG, "optionsOrigin " + encodedOptions);
            if (encodedOptions == null) {
                return null;
            }

            // Malformed Base64 throws IllegalArgumentException, which the catch turns into a null
            // result.
            byte[] optionsBytes = Base64.decode(encodedOptions, Base64.DEFAULT);
            // Both branches build the same UTF-8 string; the charset constant needs API 19, so
            // older devices name the charset as text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return new String(optionsBytes, StandardCharsets.UTF_8);
            }
            return new String(optionsBytes, "UTF-8");
        } catch (Exception e) {
            HavokLog.e(TAG, "getOptionsFromIntent failed for ", e);
            return null;
        }
    }

    private String getEncodedOptions(Intent intent) {
        HavokLog.d(TAG, "getEncodedOptionsFromIntent");
        if (intent == null) {
            return null;
        }

        // options passed as an extra
        if (intent.getExtras() != null && intent.getExtras().getString(EXTRA_OPTIONS) != null) {
            String options = intent.getExtras().getString(EXTRA_OPTIONS);
            if (options != null) {
                return options;
            }
        }

        // havok:// deep link
        if (intent.getData() == null) {
            return null;
        }
        if (intent.getData().getScheme() == null) {
            return null;
        }
        // The comparison is exact and case-sensitive, so only a lowercase havok scheme is
        // accepted.
        if (!intent.getData().getScheme().equals("havok")) {
            return null;
        }
        return intent.getData().getQueryParameter(EXTRA_OPTIONS);
    }

    private boolean isValid(String options) {
        // Null and empty strings both count as invalid.
        return !TextUtils.isEmpty(options);
    }


    private static final String TAG = "NotificationOpenActivity";
    public static final String EXTRA_OPTIONS = "options";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityDestroyed(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);
    }

    @SensorsDataInstrumented
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only hands the intent to the analytics push tracker; options in it are not decoded here.
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityPaused(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);
    }

    @Override
    protected void onRestart() {
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityStarted(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityResumed(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ThanosActivityLifeCycle.INSTANCE.dispatchActivityStopped(this, TimeUtils.INSTANCE.currentTimeMicros(), thanos_random_page_id_activity_sakurajiang);
    }
}
