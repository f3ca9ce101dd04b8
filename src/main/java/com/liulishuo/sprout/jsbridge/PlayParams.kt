/*
 * Playback arguments for a player id and path; by default playback autoplays from position 0
 * without looping.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.jsonparse.StrictKeeppable

data class PlayParams(
    val playerId: String,
    val path: String,
    val loop: Boolean = false,
    val autoplay: Boolean = true,
    val position: Int = 0,
    var playerViewConfig: PlayerViewConfig? = null
) : StrictKeeppable
