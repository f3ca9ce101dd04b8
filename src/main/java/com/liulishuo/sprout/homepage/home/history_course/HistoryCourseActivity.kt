/*
 * Hosts the learned-course screen: start opens it from any Activity, and initView makes the back
 * button finish it and puts a HistoryCourseFragment into rl_learned.
 */
package com.liulishuo.sprout.homepage.home.history_course

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity

class HistoryCourseActivity : BaseActivity() {

    companion object {
        /**
         * Uses an explicit Intent with no extras, so the screen needs no arguments.
         */
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(
                    activity,
                    HistoryCourseActivity::class.java
                )
            )
        }
    }

    override fun initView() {
        super.initView()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // replace drops any fragment already in rl_learned, so running initView again still leaves
        // a single HistoryCourseFragment there.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.rl_learned,
                HistoryCourseFragment()
            )
            .commit()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_history_course
    }
}
