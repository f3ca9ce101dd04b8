/*
 * Settings a script sends when asking for a game's patch storage path.
 */
package com.liulishuo.sprout.game

import com.liulishuo.sprout.SPKeepable

data class PatchInfoConfig(
  val gameName: String,
  val autoCreatePath: Boolean = true,
  val defaultProjectManifestJson: String
) : SPKeepable
