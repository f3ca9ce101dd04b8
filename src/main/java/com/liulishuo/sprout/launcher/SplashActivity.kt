package com.liulishuo.sprout.launcher

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoActivity

/**
 * The screen after consent (and the landing of deep links and notification taps): it asks
 * [SplashPresenter] where the stored user belongs and goes there — the main screen for a user
 * with a child, the child-info screen for a user without one, login for no user. A link handed
 * in through [createIntent] is opened after the main screen.
 */
class SplashActivity : BaseActivity(), SplashContract.View {

    companion object {
        const val EXTRA_LINK = "link"

        /**
         * Push opens the app through here when its task is gone; the link is opened once the
         * user has reached the main screen.
         */
        @JvmStatic
        fun createIntent(context: Context, link: String?): Intent {
            val intent = Intent(context, SplashActivity::class.java)
            intent.putExtra(EXTRA_LINK, link)
            return intent
        }
    }

    override lateinit var presenter: SplashContract.Presenter

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initData() {
        presenter = SplashPresenter(SplashDataSource(), this, AppSchedulerProvider())
    }

    override fun initView() {
        presenter.checkLoginState()
    }

    override fun showChildrenList() {
        MainActivity.start(this)
        val link = intent?.getStringExtra(EXTRA_LINK)
        if (!link.isNullOrEmpty()) {
            PageRouter.openNativePage(this, link)
        }
        finish()
    }

    override fun showAddChild() {
        SubmitChildInfoActivity.launch(this)
        finish()
    }

    override fun showLogin() {
        LauncherActivity.start(this)
        finish()
    }

    override fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun setLoading(isLoading: Boolean) {
    }
}
