package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * The error a web bridge call hands to the page's error callback: a [code] the page can test
 * (101 for a share or network failure) and a readable [message].
 */
data class WebErrorModel(
    val code: Int,
    val message: String?
) : SPKeepable
