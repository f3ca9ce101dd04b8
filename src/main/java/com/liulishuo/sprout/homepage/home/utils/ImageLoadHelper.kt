/*
 * Adds an ImageView extension that forwards to ImageHelper.loadImageUrl, so a null url likewise
 * loads nothing.
 */
package com.liulishuo.sprout.homepage.home.utils

import android.widget.ImageView

fun ImageView.setImageUrl(url: String?) = ImageHelper.loadImageUrl(this, url)
