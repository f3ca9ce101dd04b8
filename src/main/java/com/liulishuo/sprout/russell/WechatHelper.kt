/*
 * Binds WeChat through russell. On success the user gets the current Api token, is saved through
 * UserManager and is passed to the listener. On failure the code and message come from the russell
 * exception when there is one, and otherwise from RetrofitErrorHelper parsing the unwrapped root
 * cause.
 */
package com.liulishuo.sprout.russell

import android.app.Activity
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.rootCause

object WechatHelper {

    const val REQUEST_CODE_WECHAT_BIND = 1110
    const val REQUEST_CODE_WECHAT_AUTH = 1112

    fun bindWechat(context: Activity, listener: WechatListener?) {
        RussellBindWechat.bindWechatJava(context, false, object : ILoginPlugin.Observer<User> {
            override fun onSuccess(user: User) {
                user.token = Api.getToken()
                UserManager.saveUser(user)
                listener?.onSuccess(user)
            }

            override fun onFailure(throwable: Throwable) {
                val code = throwable.russellExceptionCode()
                val msg = throwable.russellExceptionMessage(context)
                var cause = throwable
                if (cause is ProcessorException) {
                    // The cause is unwrapped so that RetrofitErrorHelper parses the underlying
                    // error and not the ProcessorException wrapper.
                    rootCause(cause)?.let { cause = it }
                }
                val model = RetrofitErrorHelper.parse(cause)
                // Each field falls back on its own, so a russell code with a blank message is
                // paired with model.error.
                listener?.onError(
                    code ?: model.error_code,
                    msg ?: model.error
                )
            }
        })
    }
}
