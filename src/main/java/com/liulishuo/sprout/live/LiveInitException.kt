/*
 * Open base for live initialization errors, extended by the Zego SDK and login error types.
 */
package com.liulishuo.sprout.live

open class LiveInitException(message: String) : Exception(message)
