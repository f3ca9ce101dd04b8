/*
 * Implements LauncherContract.DataSource over shared preferences, an IUserManager (UserManager by
 * default) and two services from Api.createService. The defaulted constructor parameters let a
 * caller pass its own user manager or services; LauncherActivity passes only the context.
 */
package com.liulishuo.sprout.launcher

import android.content.Context
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoApi
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single

class LauncherDataSource(
    private var context: Context,
    private val userManager: IUserManager = UserManager,
    private val launcherWechatApi: CommonApi = Api.createService(CommonApi::class.java),
    private val submitChildInfoApi: SubmitChildInfoApi = Api.createService(SubmitChildInfoApi::class.java)
) : LauncherContract.DataSource {
    override fun saveLoginWay(flag: Boolean) {
        // Writes "WeChat" for true and "Phone_Num" for false under "User_Last_Login_Way", the same
        // key and values LoginWayDataSource uses.
        context.sharedPreferences().edit()
            .putString("User_Last_Login_Way", if (flag) "WeChat" else "Phone_Num").apply()
    }

    override fun getCurrentUser(): Single<User> {
        // The user is read when getCurrentUser is called, not when the Single is subscribed; a
        // null user becomes a NullPointerException error.
        val user = userManager.getCurrentUser()
        return Single.create<User> { subscriber ->
            if (user != null) {
                subscriber.onSuccess(user)
            } else {
                subscriber.onError(NullPointerException())
            }
        }
    }

    override fun putUser(user: User) {
        userManager.setCurrentUser(user)
    }

    override fun saveUser(user: User) {
        userManager.saveUser(user)
    }

    override fun getWechatUser(): Single<User> {
        return launcherWechatApi.getUser()
    }

    override fun submitChildren(children: Children): Single<Children> {
        // The cached user changes only after the server accepts the child, and it takes the child
        // object the server returned rather than the one sent.
        return submitChildInfoApi.createChild(children).doOnSuccess {
            val user: User = userManager.getUserMaybe().blockingGet()
            val childList: MutableList<Children> = ArrayList()
            childList.add(it)
            // Replaces any existing children with a one-element list holding just the child the
            // server returned.
            user.children = childList
            userManager.setCurrentUser(user)
        }
    }
}
