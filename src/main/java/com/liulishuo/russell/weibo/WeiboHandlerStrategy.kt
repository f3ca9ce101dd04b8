/*
 * Chooses how handlers are made and released, and Volatile makes a replaced strategy visible
 * across threads.
 */
package com.liulishuo.russell.weibo

import android.app.Activity

interface WeiboHandlerStrategy {
  companion object {
    @Volatile
    var strategy: WeiboHandlerStrategy = defaultStrategy
  }

  fun createHandler(activity: Activity): WeiboHandler

  fun release(instance: WeiboHandler) {}
}
