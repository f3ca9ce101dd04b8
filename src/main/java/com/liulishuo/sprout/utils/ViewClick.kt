package com.liulishuo.sprout.utils

import android.view.View

/**
 * Runs [action] on every tap of this view; the short form the list rows and pages use for a plain
 * click listener. Unlike [setOnSingleClickListener], quick repeated taps are not dropped.
 */
fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { view -> action(view) }
}
