/*
 * Immutable value pairing a file name with its size.
 */
package com.liulishuo.sprout.utils

data class DownloadFile (
    val name: String,
    val size: Long
)
