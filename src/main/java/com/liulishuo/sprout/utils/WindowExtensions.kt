package com.liulishuo.sprout.utils

import android.app.Activity
import android.os.Build
import android.view.WindowManager

/**
 * Lets a full-screen screen (the Cocos game) extend over the whole display: full screen and, from
 * Android 9, into the display cutout on the short edges. Called before super.onCreate, while the
 * window is not yet laid out.
 */
fun setupExtensions(activity: Activity) {
    val window = activity.window
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}
