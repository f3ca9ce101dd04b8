/*
 * Holds one grid entry: an image, a link target and a title.
 */
package com.liulishuo.sprout.parentcenter.contract

import com.liulishuo.sprout.SPKeepable

data class GridContent(
    val imageUrl: String,
    val targetUrl: String,
    val title: String,
) : SPKeepable
