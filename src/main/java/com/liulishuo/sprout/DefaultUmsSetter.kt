/*
 * Forwards a user id to the shared UmsAgent instance by setting its userId.
 */
package com.liulishuo.sprout

import com.liulishuo.ums.UmsAgent

class DefaultUmsSetter : UmsSetter {

    override fun setUserId(userId: String) {
        UmsAgent.getInstance().let {
            it.userId = userId
        }
    }
}
