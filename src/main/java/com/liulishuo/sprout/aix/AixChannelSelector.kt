/*
 * Picks the AIX channel name, "local" or "zego2", from an A/B experiment, the app's channel config
 * mode and a manual index. The last experiment result is kept in app preferences and loaded when
 * the object is first used. That lets selectChannel return a value before the experiment has
 * resolved in the current run. Each experiment callback overwrites both the in-memory choice and
 * the stored value.
 */
package com.liulishuo.sprout.aix

import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.abtest.abtestbase.IABTest
import com.liulishuo.sprout.abtest.abtestbase.OnABChoiceCallBack
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.appPreferences
object AixChannelSelector {
    private const val TAG = "AixChannelSelector"
    private const val LAST_CHANNEL_KEY = "lastChannelSelectByAbTest"
    private const val DEFAULT_CHANNEL = "local"
    /**
     * This is part of the experiment key, so the key used is aix_channel_auto_android_1.
     */
    private const val version = 1
    /**
     * Starts from the stored value, which is "local" when nothing has been saved yet.
     */
    private var selectedChannel = loadLastChannel().also {
        SproutLog.d(TAG, "init channelSelectByAbTest = $it")
    }
    private val abTest: IABTest = UserExtra.abTestClient
        .create("aix_channel_auto_android_$version", DEFAULT_CHANNEL,
            arrayOf(
                object : OnABChoiceCallBack("zego2") {
                    // resolveValue calls onChoice, which sets the in-memory channel and persists
                    // it for the next launch.
                    override fun resolveValue() = onChoice()
                    private fun onChoice() {
                        SproutLog.d(TAG, "prefetch onChoice zego2")
                        selectedChannel = "zego2"
                        saveLastChannel(selectedChannel)
                    }
                },
                object : OnABChoiceCallBack(DEFAULT_CHANNEL) {
                    override fun resolveValue() = onChoice()
                    private fun onChoice() {
                        SproutLog.d(TAG, "prefetch onChoice $DEFAULT_CHANNEL")
                        selectedChannel = DEFAULT_CHANNEL
                        saveLastChannel(selectedChannel)
                    }
                }
            ),
            true
        )

    fun prefetch() {
        abTest.doIt()
    }

    /**
     * Hide returns the experiment result. Show lets channelIndex override it: 1 gives "local", 2
     * gives "zego2", and any other index, such as 0, falls back to the experiment result. Any
     * other mode returns "local".
     */
    fun selectChannel(channelIndex: Int): String {
        when (SproutAppConfig.getAixChannelConfigMode()) {
            SproutAppConfig.AixChannelConfigMode.Hide -> {
                return selectedChannel
            }

            SproutAppConfig.AixChannelConfigMode.Show -> {
                val newSelected = when (channelIndex) {
                    1 -> DEFAULT_CHANNEL
                    2 -> "zego2"
                    else -> selectedChannel
                }
                SproutLog.d(TAG, "select $newSelected")
                return newSelected
            }

            else -> {
                return DEFAULT_CHANNEL
            }
        }
    }

    /**
     * SharedPreferences.getString has a nullable return type, so a null result becomes an empty
     * string.
     */
    private fun loadLastChannel() =
        SproutApplication.instance.appPreferences().getString(
            LAST_CHANNEL_KEY,
            DEFAULT_CHANNEL
        ) ?: ""

    /**
     * apply persists asynchronously, so the in-memory value is current before the write reaches
     * disk.
     */
    private fun saveLastChannel(channel: String) {
        SproutApplication.instance.appPreferences().edit().putString(LAST_CHANNEL_KEY, channel)
            .apply()
    }
}
