/*
 * Adds a retry view to any ViewGroup by inflating the retry layout into it, and clicking the retry
 * view runs the given callback; the view is not removed afterwards.
 */
@file:JvmName("WhiteboardContainerViewKt")

package com.liulishuo.sprout.live.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.liulishuo.sprout.R

fun ViewGroup.addErrorLoadView(retry: () -> Unit) {
    LayoutInflater.from(context).inflate(R.layout.view_livex_load_file_retry, this)
    val retryView = findViewById<View>(R.id.retry_load_file_view)
    retryView.setOnClickListener {
        retry.invoke()
    }
}
