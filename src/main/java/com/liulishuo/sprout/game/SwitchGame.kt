/*
 * Payload naming the game a script asks to switch to.
 */
package com.liulishuo.sprout.game

import com.liulishuo.sprout.SPKeepable

data class SwitchGame(val name: String) : SPKeepable
