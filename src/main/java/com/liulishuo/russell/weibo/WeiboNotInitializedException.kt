/*
 * Wraps the exception that stopped authorization from starting, marked as a WeiboException.
 */
package com.liulishuo.russell.weibo

class WeiboNotInitializedException(cause: Exception) :
  Exception("Weibo is not initialized", cause), WeiboException
