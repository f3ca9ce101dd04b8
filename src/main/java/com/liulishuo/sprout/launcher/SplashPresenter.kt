/*
 * Decides where the app goes after the splash screen. With no stored user it shows login.
 * Otherwise it starts UserExtra initialization and picks the next screen from the user's children
 * list.
 */
package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.base.SchedulerProvider

class SplashPresenter(
    val launcherDataSource: SplashContract.DataSource,
    val launcherView: SplashContract.View,
    val schedulerProvider: SchedulerProvider
) : AbstractPresenter(launcherView), SplashContract.Presenter {

  override fun start() {

  }

  override fun checkLoginState() {
    val user = launcherDataSource.getUser()
    if (user != null) {
      handleUser(user)
    } else {
      launcherView.showLogin()
    }
  }

  private fun handleUser(user: User) {
    // The initialization result is not used here, and screen selection goes ahead without it.
    UserExtra.initComplete(user).subscribe()
    // A null children list shows no screen at all, an empty list asks to add a child, and any
    // other list shows the children.
    user.children?.let {
      if (it.isEmpty()) {
        launcherView.showAddChild()
      } else {
        launcherView.showChildrenList()
      }
    }
  }
}
