/*
 * Holds a popup image with an optional targetUrl; tabType is a reassignable, nullable MainTab.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class UniversalPopModel(
        val imageUrl: String,
        val targetUrl: String?,
        var tabType: MainTab?
): SPKeepable
