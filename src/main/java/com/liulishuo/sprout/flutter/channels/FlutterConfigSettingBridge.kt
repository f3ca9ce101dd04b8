/*
 * Answers Flutter's config query with a DeviceInfo snapshot built fresh on every call.
 * isCurrentRegisterUser and isPad are always false. Only the WeChat-installed check and the
 * environment value vary between calls.
 */
package com.liulishuo.sprout.flutter.channels

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.wxapi.ShareHelper

@FlutterBridge(name = "com.liulishuo.sprout.config")
class FlutterConfigSettingBridge : BaseFlutterBridge() {

  @FlutterMethod("get_config_setting")
  fun getDeviceInfo(): DeviceInfo {
    val activity = FlutterBoost.instance().currentActivity()
    return DeviceInfo(
      isCurrentRegisterUser = false,
      isPad = false,
      wechatInstalled = ShareHelper.isWechatInstalled(activity),
      currentEnvironment = Config.currentEnvironment
    )
  }

  /**
   * currentEnvironment passes Config's Int through unchanged, and Flutter must interpret that
   * value.
   */
  data class DeviceInfo(val isCurrentRegisterUser: Boolean,
                        val isPad: Boolean,
                        val wechatInstalled: Boolean,
                        val currentEnvironment: Int) : SPKeepable
}
