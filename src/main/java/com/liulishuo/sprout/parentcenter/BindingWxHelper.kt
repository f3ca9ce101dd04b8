/*
 * Stateless helpers around WeChat binding. A shared-preferences flag decides whether the binding
 * notification is shown. Both the mini program launch and the bind flow first pass
 * checkWechatAvailable, which shows a toast and stops when WeChat is missing or unsupported or the
 * network is down. startWechatBind hands a BaseActivity to WechatHelper. On success with a bound
 * WeChat, it reports the account and opens BindingWxActivity with the account name. On both
 * success and error, it calls hideRemindAction.
 */
package com.liulishuo.sprout.parentcenter

import android.content.Context
import android.content.Intent
import com.liulishuo.share.LingoShare
import com.liulishuo.share.wechat.WechatMiniProgramManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.Wechat
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.russell.WechatHelper
import com.liulishuo.sprout.russell.WechatListener
import com.liulishuo.sprout.utils.NetWatchdog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.wxapi.ShareHelper

object BindingWxHelper {
    private const val SHOW_NOTIFICATION_KEY = "is_show_binding_wx_notification"

    /**
     * Defaults to true when the key was never written. It gives false for a null context or a null
     * preferences object; the inner return exits the function directly.
     */
    fun shouldShowNotification(context: Context?): Boolean {
        return context?.let {
            val result = context.sharedPreferences()?.getBoolean(SHOW_NOTIFICATION_KEY, true)
            return result ?: false
        } ?: false
    }

    /**
     * apply updates the in-memory value at once, so shouldShowNotification returns false right
     * after this call. A null context or preferences object writes nothing.
     */
    fun disableNotification(context: Context?) {
        context?.let {
            context.sharedPreferences()?.edit()?.putBoolean(SHOW_NOTIFICATION_KEY, false)?.apply()
        }
    }

    /**
     * 检查微信是否可用，若不可用则弹toast提示信息
     */
    private fun checkWechatAvailable(context: Context): Boolean {
        val isWxAvaliable =
                ShareHelper.isWechatInstalled(context) && ShareHelper.isWechatSupported(context)
        if (!isWxAvaliable) {
            ToastUtil.showShort(
                    context,
                    context.getString(R.string.web_share_do_not_have_wx_client)
            )
            return false
        }
        // Without any network connection the user gets the network error toast.
        if (!NetWatchdog.getInstance().isNetworkAvailable()) {
            ToastUtil.showShort(
                    context,
                    context.getString(R.string.rest_error_net_msg)
            )
            return false
        }
        return true
    }

    /**
     * 打开微信小程序
     */
    fun openWechatMiniProgram(context: Context) {
        if (!checkWechatAvailable(context)) {
            return
        }
        val mgr =
                WechatMiniProgramManager(context, LingoShare.getInstance().getWechatAppId(context))
        mgr.openMiniProgram(
                "gh_placeholder",
                context.getString(R.string.open_wechat_remind_path),
                // 正式环境
                0,
                null
        )
    }

    /**
     * 微信绑定
     * @param bindSuccessAction 绑定成功回调
     */
    fun startWechatBind(
            context: Context,
            hideRemindAction: () -> Unit,
            bindSuccessAction: (wx: Wechat) -> Unit
    ) {
        if (!checkWechatAvailable(context)) {
            return
        }
        // The cast throws ClassCastException when context is not a BaseActivity, so callers must
        // pass an activity of that type.
        WechatHelper.bindWechat(context as BaseActivity,
                object : WechatListener {
                    override fun onSuccess(user: User) {
                        //绑定成功回调
                        if (user.bind?.wechat != null) {
                            // The guide screen opens only when the returned user has a bound
                            // WeChat, and the account reaches bindSuccessAction before the screen
                            // starts.
                            bindSuccessAction.invoke(user.bind?.wechat!!)
                            //打开引导页
                            val intent = Intent(context,
                                    BindingWxActivity::class.java)
                            intent.putExtra(BindingWxActivity.WX_NAME_EXTRA, user.bind?.wechat?.name)
                            context.startActivity(intent)
                        }
                        hideRemindAction.invoke()
                    }

                    override fun onError(code: Int, errorMsg: String?) {
                        // Only codes 1110 and 1112 get a specific toast. Any other code shows
                        // nothing before the reminder is hidden.
                        when (code) {
                            1110 -> {// 微信已被其他用户绑定
                                ToastUtil.showShortResource(
                                        context,
                                        R.string.wx_already_bind_by_other
                                )
                            }
                            1112 -> {//用户已被其他微信绑定
                                ToastUtil.showShortResource(
                                        context,
                                        R.string.user_already_bind_other_account
                                )
                            }
                        }
                        hideRemindAction.invoke()
                    }
                })
    }
}
