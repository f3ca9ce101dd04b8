package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.User

/**
 * Always receives a user, together with whether the user has any children.
 */
interface OneTapLoginResultCallBack {
    fun onResult(user: User, hasChildren: Boolean)
}
