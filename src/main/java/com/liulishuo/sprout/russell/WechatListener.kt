package com.liulishuo.sprout.russell

import com.liulishuo.sprout.User

/**
 * What a WeChat bind started from settings, the parent center or Flutter hears back: the user
 * with the new binding, or the error code (1110 WeChat bound to another account, 1112 this account
 * already bound) and message.
 */
interface WechatListener {
    fun onSuccess(user: User)

    fun onError(code: Int, message: String?)
}
