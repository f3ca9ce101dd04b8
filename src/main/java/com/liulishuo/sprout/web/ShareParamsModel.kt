/*
 * Bundles read-only, non-null success and error strings with a Channels value.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class ShareParamsModel(val success: String, val error: String, val channels: Channels) : SPKeepable
