/*
 * Holds nullable mobile and Wechat bindings in a Java-serializable data class.
 */
package com.liulishuo.sprout

import java.io.Serializable

data class Bind(var mobile: String?, var wechat: Wechat?) : SPKeepable, Serializable
