package com.liulishuo.ums;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app tracks, handed to {@link UmsAgent}. Pages are {@link EventType#TYPE_CODE_4}
 * events, actions on a page {@link EventType#TYPE_CODE_5}, app states (resume, pause, foreground,
 * background) {@link EventType#TYPE_CODE_7} and named events {@link EventType#TYPE_CODE_10}. The
 * app calls several of these under more than one name (h and s are its short names for doPage and
 * doAction).
 */
public final class UmsEvent {

    private static long resumeTime = 0;

    private UmsEvent() {
    }

    public static void onResume(Context context) {
        resumeTime = System.currentTimeMillis();
        UmsAgent.getInstance().record(EventType.TYPE_CODE_7, "resume", null, null);
    }

    /** The pause carries the time since the last resume, in milliseconds. */
    public static void onPause(Context context) {
        Map<String, String> params = new HashMap<>();
        if (resumeTime > 0) params.put("duration", String.valueOf(System.currentTimeMillis() - resumeTime));
        UmsAgent.getInstance().record(EventType.TYPE_CODE_7, "pause", null, params);
    }

    public static void onForeground() {
        UmsAgent.getInstance().record(EventType.TYPE_CODE_7, "foreground", null, null);
    }

    /** Going to the background also writes out the batch, since the process may end there. */
    public static void onBackground() {
        UmsAgent.getInstance().record(EventType.TYPE_CODE_7, "background", null, null);
        UmsAgent.getInstance().flush();
    }

    public static void doPage(String pageName, String category, Map<String, ?> params) {
        UmsAgent.getInstance().enterPage(pageName, category, params);
    }

    public static void h(String pageName, String category, Map<String, ?> params) {
        doPage(pageName, category, params);
    }

    public static void trackPage(String pageName, String category, Map<String, ?> params) {
        doPage(pageName, category, params);
    }

    public static void doAction(String action, Map<String, ?> params) {
        UmsAgent.getInstance().record(EventType.TYPE_CODE_5, action, null, params);
    }

    public static void s(String action, Map<String, ?> params) {
        doAction(action, params);
    }

    public static void trackAction(String action, Map<String, ?> params) {
        doAction(action, params);
    }

    public static void trackCategoryEvent(String name, String category, Map<String, ?> params) {
        UmsAgent.getInstance().record(EventType.TYPE_CODE_10, name, category, params);
    }

    public static void trackEvent(String name, Map<String, ?> params) {
        trackCategoryEvent(name, null, params);
    }

    public static void track(String name, Map<String, ?> params) {
        trackEvent(name, params);
    }

    public static void onEvent(String name, Map<String, ?> params) {
        trackEvent(name, params);
    }

    public static void sendEvent(String name, Map<String, ?> params) {
        trackEvent(name, params);
    }

    public static void report(String name, Map<String, ?> params) {
        trackEvent(name, params);
    }
}
