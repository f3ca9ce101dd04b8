/*
 * Plays a bundled loading video while the user's package is fetched, then routes once. Level 1
 * goes to the register guide; any other level, an error or a timeout goes to MainActivity.
 * initView creates the player and binds it to the activity lifecycle. initData starts the request.
 * onStop stops the player and onDestroy releases it.
 */
package com.liulishuo.sprout.launcher

import android.app.Activity
import android.content.Intent
import com.liulishuo.lingoplayer.LingoVideoPlayer
import com.liulishuo.lingoplayer.utils.UriUtil
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.submitChildInfo.registerGuide.RegisterGuideActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.ums.UmsEvent
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_create_learn_plan.*
import java.util.concurrent.TimeUnit

class CreateLearnPlanActivity : BaseActivity() {

    companion object {
        /**
         * Starts the screen with a bare intent; it reads no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, CreateLearnPlanActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_create_learn_plan

    override fun initView() {
        super.initView()

        // The player is bound to the activity lifecycle and attached to the view before prepare is
        // called with the bundled asset video.
        val videoPlayer = LingoVideoPlayer(context).apply {
            bindLifecycle(lifecycle)
        }
        loadingPlayer.player = videoPlayer
        (loadingPlayer.player).prepare(
            UriUtil.buildUri(
                UriUtil.assetPath("create_learn_plan_loading.mp4")))
    }

    override fun initData() {
        super.initData()

        // The 1500 ms timeout turns a slow reply into onError. A response that would arrive after
        // 2 s is dropped, and the user lands on MainActivity with true, the same as on a failed
        // request.
        UserPackageManager.getData(true)
            .timeout(1500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<UserPackageManager.UserPackage> {
                override fun onSuccess(t: UserPackageManager.UserPackage) {
                    SproutLog.d(
                        "getPackage",
                        "onSuccess, packageLevel = ${t.packageLevel}"
                    )
                    // Only packageLevel 1 opens the register guide; 0, 2 or any other value goes
                    // to the main screen.
                    when (t.packageLevel) {
                        1 -> goToRegisterGuide()
                        else -> MainActivity.start(this@CreateLearnPlanActivity, true)
                    }
                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onError(e: Throwable) {
                    MainActivity.start(this@CreateLearnPlanActivity, true)
                }

            })
    }

    fun goToRegisterGuide() {
        UmsEvent.track(
            "user_register_guide_version",
            mapOf(Pair("category", "login"), Pair("page_name", "name"), Pair("version", "guide_buy"))
        )

        RegisterGuideActivity.start(this)
        // finish follows the start, so back from the guide does not return to this loading screen.
        finish()
    }

    override fun onStop() {
        super.onStop()
        loadingPlayer.player.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingPlayer.player.release()
    }

    override fun onBackPressed() {
        // 禁止返回
    }

}
