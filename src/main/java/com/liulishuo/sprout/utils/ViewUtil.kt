/*
 * Extension properties giving a view's left or top offset from its root view, summed up the parent
 * chain.
 */
package com.liulishuo.sprout.utils

import android.view.View

val View.relativeLeft: Int
    get() = if (parent === rootView) {
        left
    } else {
        left + (parent as View).relativeLeft
    }

val View.relativeTop: Int
    get() = if (parent === rootView) {
        top
    } else {
        top + (parent as View).relativeTop
    }
