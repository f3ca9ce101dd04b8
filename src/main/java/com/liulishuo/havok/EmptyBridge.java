/*
 * Stands in for a vendor push bridge: setup throws IllegalStateException, isAliasSet and isTagSet
 * answer false, getName returns "Empty", and every other call does nothing.
 */
package com.liulishuo.havok;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Fallback used when no push implementation is available.
 */
public class EmptyBridge implements HavokBridge {

    @Override
    public void setup(@NonNull Application application, @NonNull HavokCallback callback) {
        // Throwing here means Havok.setup never marks setup complete, so later Havok calls that
        // need the bridge throw as well.
        throw new IllegalStateException("Please import XiaoMi or HuaWei or JiGuang implementation");
    }

    @Override
    public void setAlias(@NonNull Context context, @NonNull String userId) {
    }

    @Override
    public boolean isAliasSet(@NonNull Context context, String alias) {
        // Always false, so no alias or tag ever counts as set.
        return false;
    }

    @Override
    public boolean isTagSet(@NonNull Context context, String tag) {
        return false;
    }

    @Override
    public void setPushEnabled(boolean enabled, @NonNull Context context) {
    }

    @Override
    public void teardown(@NonNull Context context) {
    }

    @Override
    public void register(@NonNull Context context) {

    }

    @Override
    public void reportEvent(@NonNull String eventName, @Nullable String eventValue, @NonNull Context context) {

    }

    @Override
    public void setDebugMode(boolean debug) {

    }

    @Override
    public void connect(@NonNull Activity activity) {

    }

    @NonNull
    @Override
    public String getName() {
        return "Empty";
    }

    @Override
    public void bindAlias(@NonNull String alias, @NonNull Context context) {
        
    }
}
