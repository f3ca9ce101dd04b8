package com.liulishuo.havok;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A bridge for push notification implementations.
 */
public interface HavokBridge {

    /**
     * Short name of the implementation, e.g. "Empty" for EmptyBridge.
     */
    @NonNull
    String getName();

    /**
     * Set up the push notification bridge
     *
     * @param application an {@link Application}
     * @param havokCallback      a {@link HavokCallback}
     */
    void setup(@NonNull Application application, @NonNull HavokCallback havokCallback);

    /**
     * Tear down the push notification bridge
     *
     * @param context a {@link Context}
     */
    void teardown(@NonNull Context context);

    /**
     * Set an alias for this device.
     *
     * @param context a {@link Context}
     * @param userId  the alias to set
     */
    void setAlias(@NonNull Context context, @NonNull String userId);

    /**
     * True when the given alias is set on this device; EmptyBridge always returns false.
     */
    boolean isAliasSet(@NonNull Context context, String alias);

    boolean isTagSet(@NonNull Context context, String tag);

    void setPushEnabled(boolean enabled, @NonNull Context context);

    /**
     * Register this device to a push service.
     *
     * @param context a {@link Context}
     */
    void register(@NonNull Context context);

    /**
     * @param eventName  a {@link String} event name
     * @param eventValue a {@link String} event value
     * @param context    a {@link Context}
     */
    void reportEvent(@NonNull String eventName, @Nullable String eventValue, @NonNull Context context);

    void setDebugMode(boolean debug);

    /**
     * Havok only forwards this after setup has completed.
     */
    void connect(@NonNull Activity activity);

    /**
     * Alias comes first and context last here, the reverse of setAlias.
     */
    void bindAlias(@NonNull String alias, @NonNull Context context);
}
