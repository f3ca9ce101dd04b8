/*
 * Sets a TextView's text from the block and appends the label and that text as one log line.
 */
package com.liulishuo.sprout.setuppage

import android.widget.TextView

fun bindText(activity: AppInfoActivity, id: Int, textId: Int, block:() -> String) = with(activity) {
    val tv = findViewById<TextView>(id)
    tv?.text = block()
    appendLog("${getString(textId)}:${tv.text}\n")
}
