/*
 * Runs the block at once on the main looper, else posts it through mainHandler.
 */
package com.liulishuo.russell

import android.os.Looper

val runOnMainLooper: (() -> Unit) -> Unit = { block ->
    if (Looper.getMainLooper() == Looper.myLooper()) {
        block()
    } else {
        mainHandler.post { block() }
    }
}
