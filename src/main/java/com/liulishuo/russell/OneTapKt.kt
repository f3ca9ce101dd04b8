/*
 * Turns a OneTap provider into the nested parameter map sent with a verify-mobile request.
 */
@file:JvmName("OneTapKt")

package com.liulishuo.russell

internal fun <K, V> List<Pair<K, V?>>.filterNonNullValues(): List<Pair<K, V>> =
  mapNotNull {
    it.second?.let { v -> it.first to v }
  }

/**
 * Null fields are dropped, so a Geetest with a null authCode yields only accessToken and
 * processId.
 */
internal fun OneTapProvider.toOneTapParams() = when (this) {
  is OneTapProvider.Geetest -> mapOf(
    "provider" to "GEETEST",
    "geetestParams" to listOf(
      "accessToken" to token,
      "processId" to processId,
      "authcode" to authCode,
    ).filterNonNullValues().toMap()
  )
}
