/*
 * Network type that NetworkMonitor reports whenever a matching network is lost.
 */
package com.liulishuo.sprout.live

object None : NetworkType()
