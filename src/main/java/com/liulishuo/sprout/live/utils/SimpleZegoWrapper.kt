/*
 * Helpers for live SDK setup that pick a log directory and parse configuration strings into an app
 * ID and sign key.
 */
package com.liulishuo.sprout.live.utils

import android.content.Context
import android.text.TextUtils

import com.liulishuo.sprout.utils.SproutLog

import java.io.File
import java.util.regex.Pattern

const val TAG = "LiveX-Utils"

fun Context.buildLogPath(subDir: String): String {
  // Uses the external app files dir when available and falls back to the internal filesDir, so a
  // path is always returned.
  val path = this.getExternalFilesDir(null)?.let {
    File(it, subDir).absolutePath
  } ?: File(this.filesDir, subDir).absolutePath

  SproutLog.d("LiveRoom", "getLogPath = $path")
  return path
}

// Expects 32 comma-separated hex bytes, optionally written as "(byte)0x..".
fun parseSignKey(strSignKey: String): ByteArray? {
  val parts = strSignKey.replace("\\(byte\\)".toRegex(), "").split(",").toTypedArray()
  if (parts.size != 32) {
    SproutLog.w(TAG, "appSign 格式非法")
    return null
  }

  val data = ByteArray(32)
  for (i in data.indices) {
    // Each token is trimmed and stripped of 0x before being parsed as base 16.
    data[i] = parts[i].trim { it <= ' ' }.replace("0x", "").toInt(16).toByte()
  }
  return data
}

fun parseAppId(strAppID: String): Long {
  val pattern = Pattern.compile("^[-\\+]?[\\d]+$")
  // Empty or non-numeric input returns 0 instead of throwing.
  return if (TextUtils.isEmpty(strAppID) || !pattern.matcher(strAppID).matches()) {
    SproutLog.w(TAG, "appSign 格式非法")
    0
  } else {
    strAppID.toLong()
  }
}
