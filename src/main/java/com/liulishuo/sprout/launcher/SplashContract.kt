/*
 * Declares the splash screen's view, presenter and data source contracts: the presenter reads the
 * last user from the data source and tells the view which screen to show.
 */
package com.liulishuo.sprout.launcher

import com.liulishuo.sprout.User
import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable

interface SplashContract {

  interface View : Loggable<View>, BaseView<Presenter> {

    fun showChildrenList()

    fun showAddChild()

    fun showLogin()

    fun showMessage(msg: String)



  }

  interface Presenter : Loggable<Presenter>, BasePresenter {

    fun checkLoginState()
  }


  interface DataSource : Loggable<DataSource> {

    /**
     * Null means no stored user, and the presenter then shows login.
     */
    fun getUser(): User?

  }

}
