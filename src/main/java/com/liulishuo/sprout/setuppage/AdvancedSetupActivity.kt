/*
 * Builds a settings screen whose switches and radio groups are loaded from and written back to the
 * app preferences. initView wires the click and switch listeners, and initData reads each stored
 * value and checks the matching control. Each radio group gets its own listener, which maps the
 * checked button id back to an int and saves it. The reset button rewrites the stored keys to
 * defaults and resets the controls, and the player-decode switch also changes the player's codec
 * type.
 */
package com.liulishuo.sprout.setuppage

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.liulishuo.lingoplayer.LingoPlayerConfig
import com.liulishuo.sprout.R
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.view.SwitchView
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * Acts as its own click listener for reset and back, and as its own SwitchView listener for the
 * three boolean switches.
 */
class AdvancedSetupActivity : BaseActivity(), View.OnClickListener, SwitchView.OnCheckedChangeListener {
    override fun initView() {
        super.initView()
        val switchPlayerDecode = findViewById<SwitchView>(R.id.switch_player_decode)
        // One listener serves all three switches and branches on the view id in onCheckedChanged.
        switchPlayerDecode.onCheckedChangeListener = this

        val switchAudioMerging = findViewById<SwitchView>(R.id.switch_audio_merging)
        switchAudioMerging.onCheckedChangeListener = this

        val svAudioVolumeBoost = findViewById<SwitchView>(R.id.switch_audio_volume_boost)
        svAudioVolumeBoost.onCheckedChangeListener = this

        val tvReset = findViewById<TextView>(R.id.tv_reset)
        tvReset.setOnClickListener(this)

        val iVBack = findViewById<ImageView>(R.id.iv_back)
        iVBack.setOnClickListener(this)
    }

    /**
     * Each radio-group step sets the checked button from preferences before attaching its
     * listener, so restoring the saved selection neither writes it back nor reports a radio-group
     * event.
     */
    override fun initData() {
        super.initData()
        initPlayerDecode()
        initAudioMerging()
        initVolumeBoost()
        initLiveChannel()
        initCameraRotation()
        initPadAdapter()
    }

    /**
     * Restores and persists the "pad_adapter" choice, stored as 0, 1 or 2.
     */
    private fun initPadAdapter() {
        val type = context.appPreferences().getInt("pad_adapter", 0)
        // A stored value outside 0, 1 and 2 matches no branch, so this code checks no pad-adapter
        // button.
        when (type) {
            1 -> {
                val switch1 = findViewById<RadioButton>(R.id.switch_pad_adapter_1)
                switch1.isChecked = true
            }
            2 -> {
                val switch2 = findViewById<RadioButton>(R.id.switch_pad_adapter_2)
                switch2.isChecked = true
            }
            0 -> {
                val switch0 = findViewById<RadioButton>(R.id.switch_pad_adapter_0)
                switch0.isChecked = true
            }
        }
        val pad_adapter = findViewById<RadioGroup>(R.id.switch_pad_adapter)

        // Any checked id other than the buttons for 1 and 2 saves 0, and that includes the 0
        // button; choosing switch_pad_adapter_2 stores 2.
        pad_adapter.setOnCheckedChangeListener { group, checkedId ->
            var pref = 0
            when (checkedId) {
                R.id.switch_pad_adapter_1 -> pref = 1
                R.id.switch_pad_adapter_2 -> pref = 2
            }
            context.appPreferences().edit()
                .putInt("pad_adapter", pref)
                .apply()
            // Reports the radio-group change to the analytics helper after the preference is
            // saved.
            SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
        }
    }

    /**
     * 摄像头旋转角度切换
     */
    private fun initCameraRotation() {
        // The rotation is stored as the angle itself (0, 90, 180 or 270), not as a button index.
        val rotateDegree = context.appPreferences().getInt("aix_camera_rotation", 0)
        // Any other stored angle, such as 45, checks no button.
        when (rotateDegree) {
            90 -> {
                val switch90 = findViewById<RadioButton>(R.id.switch_aix_camera_rotation_90)
                switch90.isChecked = true
            }
            180 -> {
                val switch180 = findViewById<RadioButton>(R.id.switch_aix_camera_rotation_180)
                switch180.isChecked = true
            }
            270 -> {
                val switch270 = findViewById<RadioButton>(R.id.switch_aix_camera_rotation_270)
                switch270.isChecked = true
            }
            0 -> {
                val switch0 = findViewById<RadioButton>(R.id.switch_aix_camera_rotation_0)
                switch0.isChecked = true
            }
        }
        val switchAixCameraRotation = findViewById<RadioGroup>(R.id.switch_aix_camera_rotation)

        switchAixCameraRotation.setOnCheckedChangeListener { group, checkedId ->
            var pref = 0
            // Unmatched ids, including the 0-degree button, fall through to 0; selecting the 270
            // button saves 270.
            when (checkedId) {
                R.id.switch_aix_camera_rotation_90 -> pref = 90
                R.id.switch_aix_camera_rotation_180 -> pref = 180
                R.id.switch_aix_camera_rotation_270 -> pref = 270
            }
            context.appPreferences().edit()
                .putInt("aix_camera_rotation", pref)
                .apply()
            SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
        }
    }

    /**
     * 直播间通道切换
     */
    private fun initLiveChannel() {
        // The live-channel row is shown only in Show mode, but the stored choice below is restored
        // even while the row is hidden.
        val view_live_channel = findViewById<RelativeLayout>(R.id.view_live_channel)
        view_live_channel.visibility = if (SproutAppConfig.getAixChannelConfigMode() == SproutAppConfig.AixChannelConfigMode.Show) View.VISIBLE else View.GONE
        val selectChannelPos = context.appPreferences().getInt("LIVE_CHANNEL_CHOICE_V2", 0)
        // Unlike the other groups, any value other than 1 or 2 reaches else and checks auto, so
        // both 0 and an unexpected 5 show auto.
        when (selectChannelPos) {
            1 -> {
                val switch1 = findViewById<RadioButton>(R.id.live_channel_one)
                switch1.isChecked = true
            }
            2 -> {
                val switch2 = findViewById<RadioButton>(R.id.live_channel_two)
                switch2.isChecked = true
            }
            else -> {
                val switch0 = findViewById<RadioButton>(R.id.live_channel_auto)
                switch0.isChecked = true
            }
        }
        val channelChoice = findViewById<RadioGroup>(R.id.live_channel_choice)
        channelChoice.setOnCheckedChangeListener { group, checkedId ->
            var pref = 0
            // Auto and any unknown id save 0, the same default read above.
            when (checkedId) {
                R.id.live_channel_one -> pref = 1
                R.id.live_channel_two -> pref = 2
            }
            context.appPreferences().edit()
                .putInt("LIVE_CHANNEL_CHOICE_V2", pref)
                .apply()
            SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId)
        }

    }


    /**
     * 播放器软解开关状态初始化
     */
    private fun initPlayerDecode() {
        // A missing key reads as false, so the switch starts unchecked.
        val decodeStatus: Boolean = context.appPreferences().getBoolean(
            "player_decode_status",
            false
        )
        val switchPlayerDecode = findViewById<SwitchView>(R.id.switch_player_decode)
        switchPlayerDecode.isChecked = decodeStatus
    }

    /**
     * 音频合并开关状态初始化
     */
    private fun initAudioMerging() {
        val mergingStatus: Boolean = context.appPreferences().getBoolean(
            "audio_merging_status",
            false
        )
        val switchAudioMerging = findViewById<SwitchView>(R.id.switch_audio_merging)
        switchAudioMerging.isChecked = mergingStatus
    }

    /**
     * 音量放大开关状态初始化
     */
    private fun initVolumeBoost() {
        // Reads the same "audio_volume_boost_status" key that onCheckedChanged and reset write.
        val volumeBoostStatus: Boolean = context.isVolumeBoostEnable()
        val switchAudioVolumeBoost = findViewById<SwitchView>(R.id.switch_audio_volume_boost)
        switchAudioVolumeBoost.isChecked = volumeBoostStatus
    }

    override fun getLayoutId(): Int = R.layout.activity_advanced_setup

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        // A null view or any other id skips both branches but still reaches the tracking calls
        // below.
        when (v?.id) {
            R.id.tv_reset -> {
                // Each key is written with its own edit and apply. The defaults are false for the
                // three switches and 0 for rotation and pad adapter.
                context.appPreferences().edit()
                    .putBoolean("player_decode_status", false)
                    .apply()
                context.appPreferences().edit()
                    .putBoolean("audio_merging_status", false)
                    .apply()
                context.appPreferences().edit()
                    .putBoolean("audio_volume_boost_status", false)
                    .apply()
                context.appPreferences().edit()
                    .putInt("aix_camera_rotation", 0)
                    .apply()
                context.appPreferences().edit()
                    .putInt("pad_adapter", 0)
                    .apply()
                // Checking a RadioButton inside its RadioGroup fires the group's listener when the
                // selection changes, so these lines also rewrite the same keys through the
                // listeners set in initData.
                val switch0 = findViewById<RadioButton>(R.id.switch_aix_camera_rotation_0)
                switch0.isChecked = true
                val switchPadAdapter = findViewById<RadioButton>(R.id.switch_pad_adapter_0)
                switchPadAdapter.isChecked = true
                val switchPlayerDecode = findViewById<SwitchView>(R.id.switch_player_decode)
                switchPlayerDecode.isChecked = false
                val switchAudioMerging = findViewById<SwitchView>(R.id.switch_audio_merging)
                switchAudioMerging.isChecked = false
                val svAudioVolumeBoost = findViewById<SwitchView>(R.id.switch_audio_volume_boost)
                svAudioVolumeBoost.isChecked = false
                // The live-channel key is not written directly. When the selection moves to auto,
                // the group listener saves 0; if auto is already checked, no change fires and the
                // stored value is left as it is.
                val autoChannel = findViewById<RadioButton>(R.id.live_channel_auto)
                autoChannel.isChecked = true
                ToastUtil.showShort(
                    this,
                    getString(R.string.have_restore_default)
                )
            }
            R.id.iv_back ->
                finish()
        }
        // Both tracking calls run after every click, whichever branch was taken.
        HookActionEvent.trackViewClick(v)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * A null switchView or an unknown id matches no branch, so nothing is saved.
     */
    override fun onCheckedChanged(switchView: SwitchView?, isChecked: Boolean) {
        when (switchView?.id) {
            R.id.switch_player_decode -> {
                context.appPreferences().edit()
                    .putBoolean("player_decode_status", isChecked)
                    .apply()
                // The flag is saved first. Then checked selects the software codec on
                // LingoPlayerConfig and unchecked selects hardware, each with its own toast.
                if (isChecked) {
                    LingoPlayerConfig.setCodecType(LingoPlayerConfig.CodecType.SoftWare)
                    ToastUtil.showShort(
                        this,
                        getString(R.string.app_player_soft_decode_open)
                    )
                } else {
                    LingoPlayerConfig.setCodecType(LingoPlayerConfig.CodecType.Hardware)
                    ToastUtil.showShort(
                        this,
                        getString(R.string.app_player_soft_decode_close)
                    )
                }
            }
            R.id.switch_audio_merging -> {
                context.appPreferences().edit()
                    .putBoolean("audio_merging_status", isChecked)
                    .apply()
            }
            // Only the preference changes here; isVolumeBoostEnable sees the new value on its next
            // read.
            R.id.switch_audio_volume_boost -> {
                context.appPreferences().edit()
                    .putBoolean("audio_volume_boost_status", isChecked)
                    .apply()
            }
        }
    }
}
