// Stand-in for the web library's JSON writer type: the maker's web library is not served by any
// registry.
package com.liulishuo.lingoweb

/** Writes a value returned to, or passed back to, the page as JSON text. */
interface JavaObjectConverter<T> {
    fun convert(any: T): String
}
