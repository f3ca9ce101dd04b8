/*
 * Supplies the configuration URL and API URL for an app; LLSAPP is the only app defined.
 */
package com.liulishuo.cdn_ha

sealed interface App {
  val configUrl: String

  val apiUrl: String

  object LLSAPP : App {
    override val configUrl: String
        get() = "https://config.example/app_ha/production/config"

    override val apiUrl: String
        get() = "https://api.example/api/v1/ncc/cdn"
  }
}
