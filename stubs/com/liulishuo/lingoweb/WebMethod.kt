// Stand-in for the web library's method annotation: the maker's web library is not served by any
// registry.
package com.liulishuo.lingoweb

/**
 * Marks a method of a [JsBridge] subclass that the page may call; [value] is the name the page
 * uses. The method takes no parameter or one (a JSONObject, a String or a type the bridge's
 * [JsBridge.ConvertFactory] can read).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WebMethod(val value: String)
