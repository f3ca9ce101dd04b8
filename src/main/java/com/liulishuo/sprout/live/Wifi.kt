/*
 * Network type that NetworkMonitor reports when a connected network uses Wi-Fi transport.
 */
package com.liulishuo.sprout.live

object Wifi : NetworkType()
