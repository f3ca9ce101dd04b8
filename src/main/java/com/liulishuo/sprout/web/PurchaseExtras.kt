package com.liulishuo.sprout.web

/**
 * The extras a page passes with a purchase ([PurchaseModel]). The app never reads them: they go
 * unchanged into the order it creates (WebApi.OrderInput), so they are kept as the page's plain
 * JSON object.
 */
typealias BusinessExtra = Map<String, Any?>

/** The payment service's extras of a purchase, passed on like [BusinessExtra]. */
typealias LlsPayExtra = Map<String, Any?>
