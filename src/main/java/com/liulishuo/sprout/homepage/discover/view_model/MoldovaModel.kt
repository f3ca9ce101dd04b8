/*
 * Wraps a list of Video items under a single videos field.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class MoldovaModel(
        val videos: List<Video>
) : SPKeepable
