// Stand-in for the player library's cache hook: the maker's player library is not served by any
// registry.
package com.liulishuo.lingoplayer

import com.google.android.exoplayer2.upstream.cache.Cache

/** Gives a player an ExoPlayer cache to read media through and fill. */
interface CacheProvider {
    fun getCache(): Cache
}
