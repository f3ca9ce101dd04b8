package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.User

/**
 * Always receives a user, together with whether login succeeded.
 */
interface OneTapLoginResultCallBack {
    fun onResult(user: User, loginSuccess: Boolean)
}
