/*
 * Wraps a single show flag; being var, holders can change it in place.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class DialogBean(
    var show: Boolean
) : SPKeepable
