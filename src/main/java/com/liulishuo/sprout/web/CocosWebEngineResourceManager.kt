package com.liulishuo.sprout.web

import java.lang.ref.WeakReference

/**
 * Where the web game engine finds the local resources of the page that is open: each web page
 * registers its [WebResourceManager] when it prepares its bridges, and the latest one is
 * [current]. Held weakly, so a closed page is not kept alive.
 */
object CocosWebEngineResourceManager {

    @Volatile
    private var manager: WeakReference<WebResourceManager>? = null

    /** The manager of the page registered last, or null once that page is gone. */
    val current: WebResourceManager?
        get() = manager?.get()

    fun register(resourceManager: WebResourceManager) {
        manager = WeakReference(resourceManager)
    }
}
