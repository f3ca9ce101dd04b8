/*
 * Carries the player id that JavaScript passes to PlayerBridge calls.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class PlayerParams(
    val playerId: String
) : SPKeepable
