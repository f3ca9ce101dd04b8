/*
 * Backs LoginWayContract.DataSource with shared preferences, an IUserManager that defaults to
 * UserManager, and a CommonApi service whose getUser Single is returned unchanged.
 */
package com.liulishuo.sprout.launcher

import android.content.Context
import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.utils.sharedPreferences
import io.reactivex.Single

class LoginWayDataSource(
    private var context: Context,
    private val userManager: IUserManager = UserManager,
    private val loginWechatApi: CommonApi = Api.createService(CommonApi::class.java)
) : LoginWayContract.DataSource {
    override fun saveLoginWay(flag: Boolean) {
        // Stores "WeChat" or "Phone_Num" under "User_Last_Login_Way"; apply writes asynchronously,
        // so the value may not be on disk yet when this returns.
        context.sharedPreferences().edit().putString("User_Last_Login_Way", if (flag) "WeChat" else "Phone_Num").apply()
    }

    override fun saveUser(user: User) {
        userManager.saveUser(user)
    }

    override fun getWechatUser(): Single<User> {
        return loginWechatApi.getUser()
    }
}
