package com.liulishuo.sprout.setuppage

import android.widget.TextView

/**
 * Sets the view's text from block, then appends a "label:value" line that uses the string resource
 * as the label.
 */
fun AppInfoActivity.text(id: Int, textId: Int, block:() -> String) {
    val tv = findViewById<TextView>(id)
    tv?.text = block()
    append("${getString(textId)}:${tv.text}\n")
}
