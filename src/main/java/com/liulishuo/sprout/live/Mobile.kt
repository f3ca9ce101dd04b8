/*
 * Network type that NetworkMonitor reports when a connected network uses cellular transport and
 * not Wi-Fi.
 */
package com.liulishuo.sprout.live

object Mobile : NetworkType()
