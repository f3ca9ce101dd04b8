/*
 * Callback that receives a URL string when a custom click happens.
 */
package com.liulishuo.sprout.homepage.home.guide

interface OnCustomClickListener {
    fun onCustomClick(url: String)
}
