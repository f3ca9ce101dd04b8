// Stand-in for FlutterBoost 1.x's Platform (its configuration): FlutterBoost is not served by any
// registry. Built by FlutterBoost.ConfigBuilder.aaY(), as the app's callers do.
package com.idlefish.flutterboost

import android.app.Application
import android.content.Context
import com.idlefish.flutterboost.interfaces.IContainerRecord
import com.idlefish.flutterboost.interfaces.INativeRouter
import io.flutter.embedding.android.FlutterView

/** FlutterBoost's configuration: the app, its router and when the engine starts. */
class Platform internal constructor(
    val application: Application,
    val router: INativeRouter,
    val isDebug: Boolean,
    val whenEngineStart: Int,
    val renderMode: FlutterView.RenderMode,
    val lifecycleListener: FlutterBoost.BoostLifecycleListener?
) {
    /** Opens a page through the app's router. */
    fun openContainer(
        context: Context,
        url: String?,
        urlParams: Map<String?, Any?>?,
        requestCode: Int,
        exts: Map<String?, Any?>?
    ) = router.openContainer(context, url, urlParams, requestCode, exts)

    /** Closes a page through the app's router. */
    fun closeContainer(
        record: IContainerRecord?,
        result: Map<String?, Any?>?,
        exts: Map<String?, Any?>?
    ) = router.closeContainer(record, result, exts)
}
