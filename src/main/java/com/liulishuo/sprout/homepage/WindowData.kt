/*
 * Holds the page name and the optional page title that are sent as JSON to the page info window.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.jsonparse.StrictKeeppable
import java.io.Serializable

data class WindowData(
    var pageName: String,
    var pageUrl: String? = null
) : StrictKeeppable, Serializable
