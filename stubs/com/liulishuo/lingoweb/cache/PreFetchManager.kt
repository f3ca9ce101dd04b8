// Stand-in for the web library's offline-package cache: the maker's web library is not served by
// any registry. Nothing in the app installs a configuration, so no page resource is served from a
// package.
package com.liulishuo.lingoweb.cache

/**
 * Holds the configuration of offline web packages: each [Package] names the URL prefixes whose
 * resources it can serve from the device.
 */
class PreFetchManager private constructor() {

    /** The current configuration; null while none is installed. */
    @Volatile
    var config: Config? = null

    class Config(val packages: List<Package>?)

    class Package(val urlPrefixes: List<String>) {
        /** True when [url] lies under one of this package's prefixes. */
        fun isSupport(url: String): Boolean = urlPrefixes.any { url.startsWith(it) }
    }

    companion object {
        private val INSTANCE = PreFetchManager()

        @JvmStatic
        fun getInstance(): PreFetchManager? = INSTANCE
    }
}
