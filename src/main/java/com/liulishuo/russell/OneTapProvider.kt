package com.liulishuo.russell

/**
 * Representation of the OneTap provider
 */
sealed class OneTapProvider {
  /**
   * Describe an OneTap Geetest provider
   *
   * @property token accessToken from Geetest
   * @property processId processId from Geetest
   * @property authCode authcode from Geetest
   */
  data class Geetest(
    val token: String,
    val processId: String,
    val authCode: String?,
  ) : OneTapProvider()
}
