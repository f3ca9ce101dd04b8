/*
 * Keeps process-wide SDK settings in a companion object: debug flag, a 30000 ms timeout, retry
 * count, app ID and contexts. initWithContext stores an application-level context for the SDK and
 * for NetworkFrameEnv, each only while that field is still null.
 */
package com.liulishuo.dmp.constant

import android.app.Application
import android.content.Context
import com.liulishuo.dmp.network.NetworkFrameEnv

class DMPContext {
    companion object {
        var application: Application? = null
        /**
         * Must be assigned before any URL that uses it is built; reading it earlier throws.
         */
        lateinit var APP_ID: String
        var enabled: Boolean = false
        var context: Context? = null
        var isDebug: Boolean = false
        var timeoutMillis: Int = 30 * 1000
        var retryCount: Int = 2

        /**
         * Keeps the application context of the given context for the SDK and the network layer.
         */
        fun initWithContext(context: Context?) {
            if (DMPContext.context == null) {
                if (context is Application) {
                    DMPContext.application = context
                    DMPContext.context = context
                } else {
                    // Stores the application context, not the passed one; application stays null
                    // unless that context is an Application.
                    context?.applicationContext?.let {
                        DMPContext.context = it
                        if (it is Application) {
                            DMPContext.application = it
                        }
                    }
                }
            }
            if (NetworkFrameEnv.mContext == null) {
                context?.let {
                    NetworkFrameEnv.mContext = it.applicationContext
                }
            }

        }
    }

}
