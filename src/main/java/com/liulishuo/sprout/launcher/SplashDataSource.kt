/*
 * Supplies the splash screen's last user by delegating to an IUserManager, which defaults to the
 * UserManager singleton.
 */
package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.IUserManager
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager

class SplashDataSource(
    private val userManager: IUserManager = UserManager
) : SplashContract.DataSource {

  override fun getUser(): User? = userManager.getLastUser()
}
