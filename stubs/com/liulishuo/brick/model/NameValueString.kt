// Stand-in for the maker's "brick" utility library (model.NameValueString): no registry serves it.
// Written from the app's calls: a name and a value that the tracking helpers copy into their maps.
package com.liulishuo.brick.model

/**
 * One analytics parameter, a name with its text value. The app's tracking helpers take these as
 * varargs and copy them into their parameter maps.
 */
open class NameValueString(val name: String, val value: String) {

    override fun toString(): String = "$name=$value"
}
