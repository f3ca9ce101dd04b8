// Stand-in for the aiedevice SDK's Util: the vendor SDK is not served by any registry.
package com.aiedevice.sdk.base.utils

import android.content.Context
import java.io.File

/** Small helpers of the device SDK. */
object Util {
    /** The directory the SDK keeps its cache in: the app's cache directory. */
    @JvmStatic
    fun getCacheDir(context: Context): File = context.cacheDir
}
