/*
 * Permission name constants, each built from the app package plus ".permission." and a name.
 */
package com.liulishuo.sprout;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String mipushReceivePermission = "com.liulishuo.sprout.permission.MIPUSH_RECEIVE";

    public static final java.lang.String processPushMsgPermission = "com.liulishuo.sprout.permission.PROCESS_PUSH_MSG";

    public static final java.lang.String pushProviderPermission = "com.liulishuo.sprout.permission.PUSH_PROVIDER";

    public static final java.lang.String pushWriteProviderPermission = "com.liulishuo.sprout.permission.PUSH_WRITE_PROVIDER";
  }
}
