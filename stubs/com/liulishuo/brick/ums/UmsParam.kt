// Stand-in for the maker's "brick" utility library (ums.UmsParam): no registry serves it.
// Written from the app's calls, which pass it where a NameValueString is expected.
package com.liulishuo.brick.ums

import com.liulishuo.brick.model.NameValueString

/**
 * An analytics parameter for UMS actions. It is a [NameValueString], since the app passes it to
 * helpers that take those.
 */
class UmsParam(name: String, value: String) : NameValueString(name, value)
