/*
 * IOException for a request that failed on every route; its cause is the first route's exception,
 * or null when routes is empty.
 */
package com.liulishuo.cdn_ha

import java.io.IOException

data class CDNRouteAllFailed(
    val origin: String,
    val requestId: String,
    val routes: List<Pair<String, Exception>>,
) : IOException("cdn request $origin $requestId failed on every route", routes.firstOrNull()?.second)
