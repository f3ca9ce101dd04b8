// Stand-in for the Weibo 4.x SDK's WbSdk: no registry serves the 4.x Weibo SDK (only 11.x, a
// different API). A sign-in stand-in: the check passes, and the login itself ends as cancelled.
package com.sina.weibo.sdk

/** SDK set-up check; this stand-in needs no set-up, so it never throws. */
object WbSdk {
    @JvmStatic
    fun checkInit() {}
}
