/*
 * Plays short bundled asset sounds for praise, network errors and clicks through one
 * LingoAudioPlayer tied to the activity's lifecycle.
 */
package com.liulishuo.sprout.live

import androidx.fragment.app.FragmentActivity
import com.liulishuo.lingoplayer.LingoAudioPlayer
import com.liulishuo.lingoplayer.utils.UriUtil

class SoundEffectPlayer(
    val activity: FragmentActivity
) {

  private val player = LingoAudioPlayer(activity)

  /**
   * Looping is off, so each effect plays once. Binding the lifecycle lets the player respond to
   * the activity's lifecycle events.
   */
  init {
    player.setLooping(false)
    player.bindLifecycle(activity.lifecycle)
  }

  fun playParentPraiseSound() {
    player.play(UriUtil.fromAsset("leo_prompt_jiazhangpingjia_zh.mp3"))
  }

  fun playNetworkErrorSound() {
    player.play(UriUtil.fromAsset("network_error_default_zh.mp3"))
  }

  fun playNetworkErrorSound2() {
    player.play(UriUtil.fromAsset("network_error_default2_zh.mp3"))
  }

  fun playClickSound() {
    player.play(UriUtil.fromAsset("click_music2.mp3"))
  }
}
