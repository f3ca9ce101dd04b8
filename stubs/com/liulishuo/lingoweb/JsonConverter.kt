// Stand-in for the web library's JSON reader type: the maker's web library is not served by any
// registry. Keeps the member name fromJson5 that the callers override.
package com.liulishuo.lingoweb

/** Reads the JSON the page sends into the parameter type of a [WebMethod]. */
interface JsonConverter<T> {
    fun fromJson5(json: String): T?
}
