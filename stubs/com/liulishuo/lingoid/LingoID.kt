// Stand-in for the maker's device-id library (LingoID): no registry serves it, nor the vendor
// OAID SDK behind it. Written from the app's calls: it never has an OAID to give.
package com.liulishuo.lingoid

import android.content.Context
import android.util.Log

/**
 * Reads the device's OAID (the advertising id of some Android vendors). The vendor SDK that
 * provides it is not available, so [getOAID] always returns null; the first call tells the
 * [StatusListener] it is fetching and then that it failed. onSuccess is never called.
 */
class LingoID {

    interface StatusListener {
        fun onSuccess(oaid: String)
        fun onFetching()
        fun onError(message: String)
    }

    private var listener: StatusListener? = null
    private var reported = false

    fun setStatusListener(listener: StatusListener?) {
        this.listener = listener
    }

    /** The OAID, or null when there is none; here always null. */
    fun getOAID(context: Context): String? {
        if (!reported) {
            reported = true
            listener?.onFetching()
            Log.i(TAG, MESSAGE)
            listener?.onError(MESSAGE)
        }
        return null
    }

    private companion object {
        const val TAG = "LingoID"
        const val MESSAGE = "no OAID provider on this device"
    }
}
