/*
 * Checks that the environment string stored in the app preferences decides every service host in
 * Config. Each test copies the app's start-up step by reading APP_ENVIRONMENT and DEV_SWITCH and
 * passing them to Config, then reads the hosts back. Config keeps this state between tests, so the
 * @After step clears the preferences and resets the environment. One case gives a raw base URL,
 * which every host then shares. The other case starts with no preference and then switches to the
 * named production and staging environments.
 */
package com.liulishuo.sprout.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The environment preference choosing the hosts every client is built on. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    /**
     * Lists eleven hosts; appConfigHost is checked on its own because, when a URL is given, it
     * gets an extra "app-config/" path.
     */
    private fun allHosts() = listOf(
        Config.apiHost, Config.bffHost, Config.schrodingerHost, Config.commercialHost,
        Config.tradeHost, Config.submarineHost, Config.accountHost, Config.platformHost,
        Config.stashHost, Config.staticHost, Config.webHost
    )

    /** What SproutApplication.loadConfig does at start. */
    private fun loadConfigFromPreferences() {
        // getString returns the non-null default when the key is absent, so the !! below cannot
        // fail for an unset preference.
        val prefs = RuntimeEnvironment.getApplication().appPreferences()
        Config.setEnvironment(prefs.getString("APP_ENVIRONMENT", "")!!)
        Config.setBuildFlavor(prefs.getString("DEV_SWITCH", "")!!)
    }

    @After
    fun resetEnvironment() {
        // commit() writes before returning, so the next test reads empty preferences; resetting
        // Config puts it back where a start with no preference puts it.
        RuntimeEnvironment.getApplication().appPreferences().edit().clear().commit()
        Config.setEnvironment("")
    }

    @Test
    fun aBaseUrlInTheEnvironmentPreferencePointsEveryHostAtIt() {
        // commit() rather than apply(), so the value is stored before loadConfigFromPreferences
        // reads it.
        RuntimeEnvironment.getApplication().appPreferences().edit()
            .putString("APP_ENVIRONMENT", "http://127.0.0.1:8123")
            .commit()
        loadConfigFromPreferences()

        allHosts().forEach { assertEquals("http://127.0.0.1:8123/", it) }
        assertEquals("http://127.0.0.1:8123/app-config/", Config.appConfigHost)
        assertFalse(Config.isProduction)
        assertEquals(Config.LOCAL_ENVIRONMENT, Config.ADMIN_ENVIRONMENT)
        assertEquals(Config.ENV_LOCAL, Config.currentEnvironment)
    }

    @Test
    fun namedEnvironmentsUseTheirOwnHostsAndNoneMeansProduction() {
        // Nothing is stored, so both reads give their "" defaults.
        loadConfigFromPreferences()
        assertTrue(Config.isProduction)
        assertEquals(Config.ENV_PRODUCTION, Config.currentEnvironment)
        val production = allHosts()
        production.forEach { assertTrue(it, it.startsWith("https://") && it.endsWith("/")) }
        // Eleven entries and eleven distinct values means no two services share a production host.
        assertEquals("distinct hosts per service", production.size, production.toSet().size)

        Config.setEnvironment(Config.PRODUCTION_ENVIRONMENT)
        assertTrue(Config.isProduction)
        assertEquals(production, allHosts())

        Config.setEnvironment(Config.STAGING_ENVIRONMENT)
        assertFalse(Config.isProduction)
        assertEquals(Config.ENV_STAGING, Config.currentEnvironment)
        // zip pairs the hosts by position, so each service's staging host is compared with its own
        // production host.
        allHosts().zip(production).forEach { (staging, prod) -> assertTrue(staging != prod) }
    }
}
