/*
 * Holds three read-only, non-null strings: success, error and imageData.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class SaveImageModel(val success: String, val error: String, val imageData: String) : SPKeepable
