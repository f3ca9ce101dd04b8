/*
 * Lists the feature switches as Boolean config keys, each named after its enum constant and
 * defaulting to false, and resolves any name string to such a key.
 */
package com.liulishuo.thanossdk

@Suppress("ClassName")
internal enum class Features : LazyKey<Boolean> {

    ClientLog,

    NetworkMetrics,

    ClientError,

    WebViewPagePerformance,

    AppLaunchTime,

    ClientPagePerformance,

    ClientAppStateEvent,

    ClientPageEvent,

    ClientActionEvent,

    ClientCustomPerformanceMetrics,

    NetworkDiagnosisReport,

    WebSocketMetrics,

    ClientCrashReport,

    ClientJavaCrashReport,

    ClientANRCrashReport;

    /**
     * Created once per constant, on first use.
     */
    override val key: Key<Boolean> by lazy {
        NamedKey(name, false).toKey()
    }

    companion object {
        fun getKeyByName(key: String): Key<Boolean> {
            // Unknown names still yield a key: getKeyByName("Foo") returns a new false-default key
            // named Foo, never null.
            return getNameToKey2()[key] ?: NamedKey(key, false).toKey()
        }

        private val nameToKeyLazy = lazy {
            values().asSequence().map { it.name to it }.toMap()
        }

        private fun getNameToKey2() = nameToKeyLazy.value
    }
}
