/*
 * Holds one process-wide push facade that forwards each HavokBridge call to a bridge fixed at
 * construction, either chosen by Builder or found by Util.createBridge. setup records the
 * callback, sets up the bridge and only then opens the gate that requireBridge checks; teardown
 * closes it again. Calls routed through requireBridge throw IllegalStateException until setup has
 * succeeded, while getName, getCallback and getBridge work at any time. A custom instance must be
 * installed with setInstance before anything calls getInstance or getImpl.
 */
package com.liulishuo.havok;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Please invoke {@link #setup(Application, HavokCallback)} firstly.
 */
public class Havok implements HavokBridge {

    @NonNull
    private final HavokBridge bridge;

    private HavokCallback callback;

    /**
     * Volatile so a setup done on one thread is seen by calls on others; it becomes true only
     * after bridge.setup returns, so a throwing bridge leaves it false.
     */
    private volatile boolean setupCompleted = false;

    private Havok(@NonNull HavokBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Volatile for the double-checked locking in getInstance; without it, another thread could see
     * a reference to a Havok that is not fully constructed.
     */
    private static volatile Havok instance = null;

    public static Havok getInstance() {
        if (instance == null) {
            synchronized (Havok.class) {
                if (instance == null) {
                    instance = new Builder().build();
                }
            }
        }
        return instance;
    }

    /**
     * The same instance as {@link #getInstance()}; the push services and bridges reach it by this
     * name.
     */
    public static Havok getImpl() {
        return getInstance();
    }

    /**
     * To customize your {@link HavokBridge}, create your own instance of {@link Havok}
     * with {@link Builder} firstly.
     *
     * @param havok an {@link Havok} instance
     */
    public static void setInstance(@NonNull Havok havok) {
        synchronized (Havok.class) {
            // getInstance creates an instance lazily, so once anything has called it, this always
            // throws.
            if (instance != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            instance = havok;
        }
    }

    /**
     * A builder for {@link Havok}. You can set an instance of {@link HavokBridge}
     * by calling {@link #setBridge(HavokBridge)}.
     */
    public static class Builder {

        private HavokBridge bridge;

        public HavokBridge getBridge() {
            return bridge;
        }

        public Builder setBridge(HavokBridge bridge) {
            this.bridge = bridge;
            return this;
        }

        public Havok build() {
            HavokBridge actualBridge = bridge;
            // Without an explicit bridge, Util.createBridge picks one and falls back to
            // EmptyBridge.
            if (actualBridge == null) {
                actualBridge = Util.createBridge();
            }
            return new Havok(actualBridge);
        }
    }

    @NonNull
    private HavokBridge requireBridge() {
        if (!setupCompleted) {
            throw new IllegalStateException("Please invoke setupOnMainProcess first!");
        }
        return bridge;
    }

    @Nullable
    public HavokCallback getCallback() {
        return this.callback;
    }

    @NonNull
    @Override
    public String getName() {
        return bridge.getName();
    }

    @Override
    public void setup(@NonNull Application application, @NonNull HavokCallback callback) {
        // The callback is kept even if bridge.setup throws, so getCallback can return it while
        // requireBridge still refuses calls.
        this.callback = callback;
        this.bridge.setup(application, callback);
        this.setupCompleted = true;
    }

    @Override
    public void teardown(@NonNull Context context) {
        this.bridge.teardown(context);
        // After teardown, delegated calls throw again until setup runs once more.
        this.setupCompleted = false;
    }

    @Override
    public void connect(@NonNull Activity activity) {
        requireBridge().connect(activity);
    }

    @Override
    public void setAlias(@NonNull Context context, @NonNull String alias) {
        requireBridge().setAlias(context, alias);
    }

    @Override
    public void register(@NonNull Context context) {
        requireBridge().register(context);
    }

    @Override
    public void bindAlias(@NonNull String alias, @NonNull Context context) {
        requireBridge().bindAlias(alias, context);
    }

    @Override
    public void reportEvent(@NonNull String eventName, @Nullable String eventValue, @NonNull Context context) {
        requireBridge().reportEvent(eventName, eventValue, context);
    }


    @Override
    public void setPushEnabled(boolean enabled, @NonNull Context context) {
        requireBridge().setPushEnabled(enabled, context);
    }

    @Override
    public void setDebugMode(boolean debug) {
        requireBridge().setDebugMode(debug);
    }

    @Override
    public boolean isAliasSet(@NonNull Context context, String alias) {
        return requireBridge().isAliasSet(context, alias);
    }

    @Override
    public boolean isTagSet(@NonNull Context context, String tag) {
        return requireBridge().isTagSet(context, tag);
    }

    @NonNull
    public HavokBridge getBridge() {
        return bridge;
    }
}
