/*
 * Receives a fragment's computed visibility each time it flips.
 */
package com.liulishuo.sprout.base;

public interface OnFragmentVisibilityChangedListener {
  void onVisibilityChanged(boolean isVisible);
}
