/*
 * Hosts the speak-pen connection flow in one container and swaps in a step fragment each time the
 * view model's connect step changes. initView gets the activity-scoped view model, sets the first
 * step and observes the step LiveData, so each emitted step becomes an animated fragment
 * replacement.
 */
package com.liulishuo.sprout.speakpen.connectspeakpen

import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.speakpen.ConnectStep

/**
 * 连接sspeakpen主要页面
 */
class SpeakPenConnectActivity : BaseActivity() {
    private lateinit var viewModel: SpeakPenConnectViewModel

    override fun getLayoutId(): Int = R.layout.activity_speakpen_connect

    override fun initView() {
        // Scoped to this activity, so the same instance survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(SpeakPenConnectViewModel::class.java)

        // Set before observing, because LiveData hands its current value to a new observer once
        // the activity is started, so the Bluetooth step is shown first.
        viewModel.setConnectStep(ConnectStep.CONNECT_BLU)
        viewModel.connectStepLiveData.observe(this, Observer {
            // A null step returns early and leaves the current fragment in place.
            val fragment = when (it ?: return@Observer) {
                ConnectStep.CONNECT_BLU -> BlueBoothConnectFragment.newInstance()
                ConnectStep.FIND_DEVICE -> LookUpDevicesFragment.newInstance()
                ConnectStep.SELECT_WIFI -> SelectWiFiFragment.newInstance()
                ConnectStep.CONNECT_NETWORK -> ConnectNetworkFragment.newInstance()
            }

            // Each emission, even a repeat of the same step, creates a new fragment instance that
            // replaces the shown one.
            replaceFragment(fragment)
        })

        findViewById<RelativeLayout>(R.id.rl_speak_pen_back).setOnClickListener {
            finish()
        }
    }

    // 带动画替换当前显示的 Fragment
    private fun replaceFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets the replace run even after state was saved, though that
        // change may then be lost on restore.
        supportFragmentManager
            ?.beginTransaction()
            ?.setCustomAnimations(R.anim.in_anim, R.anim.out_anim)
            ?.replace(R.id.speakpen_fragment_content, fragment)
            ?.commitAllowingStateLoss()

    }

}
