// Stand-in for SandHook's XposedCompat: SandHook is not served by any registry. A hooking
// framework stand-in: it only keeps the settings the app gives it.
package com.swift.sandhook.xposedcompat

import java.io.File

/** Settings of the Xposed-compatible hook engine; [cacheDir] is where it would keep its files. */
object XposedCompat {
    @JvmStatic
    var cacheDir: File? = null
}
