package com.liulishuo.sprout.flutter.channels

import com.liulishuo.sprout.utils.Config

/**
 * Gives the Flutter side the backend hosts of the current environment, so that its own requests
 * go where the app's do.
 */
@FlutterBridge(name = "com.liulishuo.sprout.fetch_host")
class FlutterFetchHostBridge : BaseFlutterBridge() {

    @FlutterMethod(name = "fetch_host")
    fun fetchHost(): Map<String, String> = mapOf(
        "apiHost" to Config.apiHost,
        "bffHost" to Config.bffHost,
        "commercialHost" to Config.commercialHost
    )
}
