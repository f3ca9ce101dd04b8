/*
 * Single callback that signals the guide's progress has finished.
 */
package com.liulishuo.sprout.homepage.home.guide

interface OnGuideProgressListener {
    fun onFinish()
}
