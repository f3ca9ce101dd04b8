/*
 * Live initialization error subtype named for the Zego SDK, carrying only a message.
 */
package com.liulishuo.sprout.live

class InitZegoSdkException(message: String) : LiveInitException(message)
