/*
 * Hosts the trail session list by placing a new TrailSessionListFragment into the fragment_content
 * container when the view is set up.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity

class TrailSessionListActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_trailsession_list

    override fun initView() {
        super.initView()

        // The commit still goes through after state has been saved, at the risk of that change
        // being lost.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, TrailSessionListFragment())
            .commitAllowingStateLoss()
    }
}
