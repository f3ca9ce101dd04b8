/*
 * Input to prepare: video URL, with autoStart defaulting to false.
 */
package com.liulishuo.sprout.freevideoplayer

data class VideoConfig(val videoUrl: String, val autoStart: Boolean = false)
