/*
 * Lets a caller supply sign-up params, nickname and avatar, each of which may be null, and then
 * proceed, report an error or cancel.
 */
package com.liulishuo.russell

interface CreateAccountCallback {

  val session: String

  /**
   * 获取参数
   */
  fun getChallengeParams(): Map<String, Any>?

  /**
   * 获取nickname
   */
  fun getNick(): String?

  /**
   * 获取头像
   */
  fun getAvatar(): String?

  fun proceed()

  /**
   * 注册错误
   */
  fun error(e: Throwable)

  /**
   * 取消注册
   */
  fun cancel()
}
