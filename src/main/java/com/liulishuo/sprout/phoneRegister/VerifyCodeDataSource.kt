/*
 * Stores which login method was used last and creates a child profile on the server, then makes
 * that child the only child on the stored current user. The user manager and the child API default
 * to app-wide instances but can be swapped for others through the constructor.
 */
package com.liulishuo.sprout.phoneRegister

import android.content.Context
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoApi
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single

class VerifyCodeDataSource(
    private var context: Context,
    private val userManager: IUserManager = UserManager,
    private val submitChildInfoApi: SubmitChildInfoApi = Api
        .createService(SubmitChildInfoApi::class.java)
) : VerifyCodeContract.DataSource {

    override fun saveLoginWay(isWechat: Boolean) {
        context.sharedPreferences().edit().putString("User_Last_Login_Way", if (isWechat) "WeChat" else "Phone_Num")
                .apply()
    }

    override fun updateChildren(children: Children): Single<Children> {
        // The success callback waits on the stored user with blockingGet, so it blocks whatever
        // thread the Single emits on. It then replaces the children list instead of appending to
        // it. Afterwards the user holds exactly the one child the server returned.
        return submitChildInfoApi.createChild(children).doOnSuccess {
            // 更新用户中的 children
            userManager.getUserMaybe().blockingGet().apply {
                this.children = ArrayList<Children>().apply {
                    add(it)
                }
            }.also {
                userManager.setCurrentUser(it)
            }
        }
    }

}
