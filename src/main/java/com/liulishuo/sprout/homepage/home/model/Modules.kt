/*
 * Groups Units under a module id, and the units list may be null.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class Modules(
        val moduleId : String,
        val units: List<Units>?
): SPKeepable
