/*
 * Stores a single environment name in private shared preferences. A name saved by
 * setCurrentEnvironment is returned by getCurrentEnvironment until it is overwritten, and null
 * means no name was ever saved.
 */
package com.liulishuo.appconfig.core

import android.app.Application
import android.content.Context

internal class InternalEnv(
    private val application: Application
) {
    fun getCurrentEnvironment(): String? {
        val sharedPref = application.getSharedPreferences(
            "appconfig.debug.environment",
            Context.MODE_PRIVATE
        )
        return sharedPref.getString("sp.key.app.config.current.environment.name", null)
    }

    fun setCurrentEnvironment(name: String) {
        val sharedPref = application.getSharedPreferences(
            "appconfig.debug.environment",
            Context.MODE_PRIVATE
        )
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // following get sees the new name.
        sharedPref.edit()
            .putString("sp.key.app.config.current.environment.name", name)
            .apply()
    }
}
