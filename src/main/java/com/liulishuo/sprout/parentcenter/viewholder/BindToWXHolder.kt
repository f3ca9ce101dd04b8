/*
 * Binds the card that prompts the parent to link WeChat. It reads the current user synchronously,
 * and if the user has bind info it sets the button text and its click action. Both the button and
 * the close icon remove the card through the adapter.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.parentcenter.BindingWxHelper
import com.liulishuo.sprout.parentcenter.ParentCenterAdapter
import com.liulishuo.sprout.parentcenter.ParentCenterFragment
import com.liulishuo.sprout.parentcenter.PatriarchCenterModel
import com.liulishuo.sprout.utils.onClick

class BindToWXHolder(itemView: View, adapter: ParentCenterAdapter) : ParentBaseViewHolder(itemView) {
    private val wxBindText = itemView.findViewById<TextView>(R.id.tv_bind_wx)
    private val closeButton = itemView.findViewById<ImageView>(R.id.iv_bind_close)
    private var adapter: ParentCenterAdapter? = adapter

    override fun bindModel(fragment: ParentCenterFragment, context: Context, model: PatriarchCenterModel?) {
        // blockingGet waits on the binding thread until the Maybe finishes. An empty result is
        // treated as null, so the card keeps no click action.
        val user = UserManager.getUserMaybe().blockingGet() as User?
        if (user != null) {
            val bindInfo = user.bind
            if (bindInfo != null) {
                wxBindText?.text = context.getString(R.string.go_to_open)
                wxBindText?.onClick {
                    // A null wechat field means WeChat is not linked yet ("bind" 0). In that case
                    // the card is removed only in the bind helper's success callback. If WeChat is
                    // linked ("bind" 1), the mini program opens and the card is removed at once.
                    if (bindInfo.wechat == null) {
                        fragment.trackEventWithMap("click_wechat_remind", mapOf("bind" to "0"))
                        BindingWxHelper.startWechatBind(context, { adapter?.removeBindToWxItem() }, {})
                    } else {
                        fragment.trackEventWithMap("click_wechat_remind", mapOf("bind" to "1"))
                        BindingWxHelper.openWechatMiniProgram(context)
                        adapter?.removeBindToWxItem()
                    }
                }
            }
        }
        // Close is wired on every bind, even without a user, so the card can always be dismissed.
        closeButton.onClick {
            adapter?.removeBindToWxItem()
            fragment.trackEvent("close_wechat_remind")
        }

    }
}
