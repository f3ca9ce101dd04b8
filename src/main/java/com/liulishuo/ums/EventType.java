/*
 * Holds four event type codes as string constants and nothing else.
 */
package com.liulishuo.ums;

public class EventType {
    public static final String TYPE_CODE_4 = "4";
    public static final String TYPE_CODE_5 = "5";
    public static final String TYPE_CODE_7 = "7";
    public static final String TYPE_CODE_10 = "10";

}
