// Stand-in for FlutterBoost 1.x's INativeRouter: FlutterBoost is not served by any registry.
// Written from the app's callers (the app's Flutter router implements it).
package com.idlefish.flutterboost.interfaces

import android.content.Context

/** The app's page router, through which FlutterBoost opens and closes pages. */
interface INativeRouter {
    /** Opens the page at [url]; [requestCode] is for a result, [exts] are extra options. */
    fun openContainer(
        context: Context,
        url: String?,
        urlParams: Map<String?, Any?>?,
        requestCode: Int,
        exts: Map<String?, Any?>?
    )

    /** Closes [container] (or others, as [response] says) and hands back [hasPrevious] as its result. */
    fun closeContainer(
        container: IContainerRecord?,
        hasPrevious: Map<String?, Any?>?,
        response: Map<String?, Any?>?
    )
}
