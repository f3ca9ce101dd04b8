/*
 * Wraps a nullable WeChat name in a Java-serializable data class.
 */
package com.liulishuo.sprout

import java.io.Serializable

data class Wechat(var name:String?):SPKeepable, Serializable
