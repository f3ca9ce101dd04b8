package com.liulishuo.sprout.homepage.home.utils

import android.widget.ImageView

/**
 * Loads [url] into [iv]: the top-level form that screens outside the home feed import (the web
 * page's title-bar icon), handing on to [ImageHelper.loadImageUrl] so both load images one way.
 */
fun loadImage(iv: ImageView, url: String?) = ImageHelper.loadImageUrl(iv, url)
