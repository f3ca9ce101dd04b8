// Shim for ExoPlayer's CacheUtil.getCached: the app targets ExoPlayer ~2.10, and the served 2.14.2
// no longer has CacheUtil. Own code over the 2.14.2 Cache API, a separate class in that package.
package com.google.android.exoplayer2.upstream.cache

import android.util.Pair
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSpec

/** How much of a [DataSpec] a [Cache] already holds. */
object CacheUtil {

    /**
     * Returns (requested length, cached bytes) for [dataSpec] in [cache]. The requested length is
     * the spec's length, or what is left of the content length the cache knows, or
     * C.LENGTH_UNSET; cached bytes count every cached span within the request.
     */
    @JvmStatic
    fun getCached(dataSpec: DataSpec, cache: Cache, cacheKeyFactory: CacheKeyFactory?): Pair<Long, Long> {
        val key = (cacheKeyFactory ?: CacheKeyFactory.DEFAULT).buildCacheKey(dataSpec)
        val position = dataSpec.position
        val unset = C.LENGTH_UNSET.toLong()
        val requestLength = if (dataSpec.length != unset) {
            dataSpec.length
        } else {
            val contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(key))
            if (contentLength == unset) unset else contentLength - position
        }
        val end = if (requestLength == unset) Long.MAX_VALUE else position + requestLength
        var cursor = position
        var cachedBytes = 0L
        while (cursor < end) {
            val length = cache.getCachedLength(key, cursor, end - cursor)
            when {
                length > 0 -> {
                    cachedBytes += length
                    cursor += length
                }
                length < 0 -> cursor -= length
                else -> break
            }
        }
        return Pair(requestLength, cachedBytes)
    }
}
