/*
 * Wraps an object in a JDK dynamic proxy that logs each interface method call under the "mvpLog"
 * tag. The log records the call's arguments, its elapsed time and any failure. createProxy must
 * run first because it stores the target that invoke forwards to; only methods declared on the
 * target's interfaces pass through the proxy.
 */
package com.liulishuo.sprout;

import android.os.SystemClock;

import com.liulishuo.sprout.utils.SproutLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class LogHandler implements InvocationHandler {

  /**
   * Set by createProxy and read on every invoke. One handler holds one target, so calling
   * createProxy again redirects all proxies already built from this handler.
   */
  private Object target;

  public Object createProxy(Object target) {
    if (target.getClass().getInterfaces() == null) return target;
    this.target = target;
    return Proxy.newProxyInstance(target.getClass().getClassLoader(),
        target.getClass().getInterfaces(),
        this);
  }

  private void logDebug(String msg) {
    SproutLog.INSTANCE.d("mvpLog", msg);
  }

  private void logError(String msg, Throwable throwable) {
    SproutLog.INSTANCE.e("mvpLog", msg, throwable);
  }

  /**
   * Logs an entry line, forwards the call to the stored target, then logs an exit line with the
   * elapsed milliseconds, or logs an error with the exception.
   */
  @Override public Object invoke(Object o, Method method, Object[] args) throws Throwable {
    String targetName = target.getClass().getSimpleName();
    // Arguments are joined with commas and null is printed as "null", so ("a", null, 3) logs as
    // "a,null,3". A no-argument call arrives with args null and logs empty parentheses.
    StringBuilder params = new StringBuilder();
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        Object arg = args[i];
        if (i > 0) {
          params.append(',');
        }
        if (arg != null) {
          params.append(arg.toString());
        } else {
          params.append("null");
        }
      }
    }
    logDebug(String.format("⇢%s.%s(%s)", targetName, method.getName(), params));
    // elapsedRealtime is monotonic, so the measured time is not disturbed by wall-clock changes.
    final long start = SystemClock.elapsedRealtime();
    try {
      Object result = method.invoke(target, args);
      final long elapsed = SystemClock.elapsedRealtime() - start;
      logDebug(String.format("⇠%s.%s[%sms]", targetName, method.getName(), elapsed));
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      final long elapsed = SystemClock.elapsedRealtime() - start;
      logError(String.format("⇠%s.%s[%sms]", targetName, method.getName(), elapsed), e);
      // Reflection wraps the target's own exception in InvocationTargetException; unwrapping it
      // lets callers of the proxy see the same exception a direct call would throw.
      throw e instanceof InvocationTargetException ? ((InvocationTargetException) e).getCause() : e;
    }
  }
}
