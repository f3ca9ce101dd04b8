package com.liulishuo.appconfig.core

/**
 * Where the app config comes from: the app implements [loadConfig] (usually an HTTP GET). It runs on
 * a background thread, and may block or throw; null or a throw counts as a failed load.
 */
abstract class AppConfigDataSource {
    abstract fun loadConfig(environmentName: String, project: String): String?
}
