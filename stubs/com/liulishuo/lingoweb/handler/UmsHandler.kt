// Stand-in for the web library's analytics hook: the maker's web library is not served by any
// registry.
package com.liulishuo.lingoweb.handler

/** Receives the page and action events a web page reports through the bridge. */
interface UmsHandler {
    fun trackPage(pageName: String?, category: String?, paramsMap: Map<String, String>?)

    fun trackAction(actionEvent: String?, paramsMap: Map<String, String>?)
}
