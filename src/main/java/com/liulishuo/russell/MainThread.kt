package com.liulishuo.russell

import android.os.Handler
import android.os.Looper

/** Posts to the main thread; used where a flow touches views from a network thread. */
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

/** Runs a block on the main thread: inline when already there, otherwise posted. */
fun mainThreadExecutor(): (() -> Unit) -> Unit = runOnMainLooper
