package com.liulishuo.sprout.launcher

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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
 *
 * It also asks DMP for the splash ad ([SplashADManager], box 10076), which downloads its images for
 * a later start; on the way to login, an ad cached by an earlier start is shown first for its
 * duration (seconds), with a skip button when it may be skipped. A tap on the ad goes on to login
 * and opens the ad's target above it through the app's router.
 */
class SplashActivity : BaseActivity(), SplashContract.View {

    companion object {
        const val EXTRA_LINK = "link"
        private const val PAGE_NAME = "splash"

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

    private val handler = Handler(Looper.getMainLooper())
    private val loginAfterAd = Runnable { goToLogin() }
    private var leaving = false

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initData() {
        presenter = SplashPresenter(SplashDataSource(), this, AppSchedulerProvider())
    }

    override fun initView() {
        SplashADManager.requestSplashAdData(PAGE_NAME)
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
        val ad = SplashADManager.getSplashAdData()?.data
        val image = ad?.let { SplashADManager.getCachedImageFile(if (isLandscape(this)) it.largeImageUrl else it.imageUrl) }
        if (ad == null || image == null) {
            goToLogin()
            return
        }
        findViewById<ImageView>(R.id.iv_splash_ad).apply {
            setImageBitmap(BitmapFactory.decodeFile(image.absolutePath))
            visibility = View.VISIBLE
            setOnClickListener { openAd(ad.targetUrl) }
        }
        findViewById<TextView>(R.id.tv_splash_skip).apply {
            visibility = if (ad.canSkip) View.VISIBLE else View.GONE
            setOnClickListener { goToLogin() }
        }
        findViewById<TextView>(R.id.tv_splash_ad_button).apply {
            text = ad.buttonTitle.take(SplashADManager.SplashAdData.BTN_TITLE_MAX_LENGTH)
            visibility = if (ad.buttonTitle.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { openAd(ad.targetUrl) }
        }
        handler.postDelayed(loginAfterAd, ad.duration * 1000L)
    }

    private fun openAd(targetUrl: String) {
        if (leaving) return
        goToLogin()
        if (targetUrl.isNotEmpty()) PageRouter.openNativePage(this, targetUrl)
    }

    private fun goToLogin() {
        if (leaving) return
        leaving = true
        handler.removeCallbacks(loginAfterAd)
        LauncherActivity.start(this)
        finish()
    }

    override fun onDestroy() {
        handler.removeCallbacks(loginAfterAd)
        super.onDestroy()
    }

    override fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun setLoading(isLoading: Boolean) {
    }
}
