package com.liulishuo.dmp.network

import android.content.Context

/** The application context the DMP network layer may need; set once by DMPContext. */
object NetworkFrameEnv {
    @JvmStatic
    var mContext: Context? = null
}
