/*
 * Live initialization error subtype for login failures, carrying only a message.
 */
package com.liulishuo.sprout.live

class LoginException(message: String) : LiveInitException(message)
