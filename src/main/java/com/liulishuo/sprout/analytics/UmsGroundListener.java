/*
 * Keeps one shared list of callbacks and fans background and foreground events out to each, in
 * registration order; every method that touches the list holds the instance lock.
 */
package com.liulishuo.sprout.analytics;

import java.util.ArrayList;
import java.util.List;

public class UmsGroundListener {

  public interface GroundListener {
    void onBackground();

    void onForeground();
  }

  public List<GroundListener> listeners = new ArrayList<>();

  private static class SingletonHolder {
    /**
     * Created once, when getInstance first touches this holder class.
     */
    private static UmsGroundListener instance = new UmsGroundListener();
  }

  public static UmsGroundListener getInstance() {
    return SingletonHolder.instance;
  }

  private UmsGroundListener() {

  }

  public synchronized void addListener(GroundListener listener) {
    // Duplicates, judged by equals, are ignored, so each listener is called at most once per
    // event.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void removeListener(GroundListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  public synchronized void onBackground() {
    if (listeners != null) {
      for (GroundListener listener : listeners) {
        listener.onBackground();
      }
    }
  }

  public synchronized void onForeground() {
    if (listeners != null) {
      for (GroundListener listener : listeners) {
        listener.onForeground();
      }
    }
  }

}
