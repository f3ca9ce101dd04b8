/*
 * Keeps bitmaps in a size-bounded LRU cache shared through obtain, and keeps moving the cache
 * limit to follow the memory that is currently free. Each put and each prefix removal recomputes a
 * suggested limit and resizes the cache to it. Background and low-memory events trim the cache
 * down to 5. Sizes are treated as megabytes, as the log messages label them.
 */
package im.zego.zegodocs.layout

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import im.zego.zegodocs.ZegoDocsViewImpl
import im.zego.zegodocs.sdk.log.DocsLogger
import kotlin.math.min

class MemoryImageCache(val context: Context) :
    ZegoDocsViewImpl.ImageCache {
    companion object {

        private var instance: MemoryImageCache? = null

        /**
         * The first call creates the instance and keeps its context; later calls return that
         * instance and ignore their argument.
         */
        @JvmStatic
        fun obtain(context: Context): MemoryImageCache {
            if (instance == null) {
                instance = MemoryImageCache(context)
            }
            return instance!!
        }
    }

    private val appName = "docs-app"

    /**
     * 512 is only the starting limit; init replaces it at once with the computed suggestion.
     */
    private val cache = BitmapLruCache(512)

    init {
        resizeCache(calcSuggestMaxSize())
    }


    private fun resizeCache(maxSize: Int) {
        // Negative suggestions and ones equal to the current limit are skipped, so a resize
        // happens only on a real change.
        if (maxSize >= 0 && maxSize != cache.maxSize()) {
            cache.resize(maxSize)
        }
    }


    private fun calcSuggestMaxSize(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            // ushr(20) divides the byte count by 1,048,576 to give whole megabytes.
            val availableM = info.availMem.ushr(20).toInt()

            // Takes two thirds, rounds down to a multiple of 5 and caps the result at 1000; for
            // example, 700 MB available gives 466, which becomes 465.
            val suggestMaxSize = min((availableM * 2 / 3) / 5 * 5, 1000)
            DocsLogger.info(
                "KEY_MEMORY",
                "calcSuggestMaxSize()",
                69,
                "",
                " avail:${availableM}M suggestMax:${suggestMaxSize}M"
            )
            suggestMaxSize
        } else {
            val maxMem = Runtime.getRuntime().maxMemory().ushr(20)
            val totalMem = Runtime.getRuntime().totalMemory().ushr(20)
            val freeMem = Runtime.getRuntime().freeMemory().ushr(20)

            // Heap headroom is the maximum heap minus the heap actually in use, which is total
            // minus free.
            val realFreeMem = maxMem - (totalMem - freeMem)

            // The current cache size is added back because its bitmaps already count as used heap.
            // Example: max 512, total 200 and free 50 give 362; adding a cache of 100 gives 462;
            // two thirds of that is 308, which rounds down to 305.
            val suggestMaxSize = min(((realFreeMem.toInt() + cache.size()) * 2 / 3) / 5 * 5, 1000)
            DocsLogger.info(
                "KEY_MEMORY",
                "calcSuggestMaxSize()",
                80,
                "",
                "max:${maxMem}M total:${totalMem}M free:${freeMem}M realFree:${realFreeMem}M suggestMax:${suggestMaxSize}M"
            )
            suggestMaxSize
        }
    }


    override fun remove(key: String) {
        cache.remove(key)
    }

    override fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
        DocsLogger.info(
            "KEY_MEMORY",
            "putImage()",
            38,
            "",
            "put ${BitmapLruCache.getBitmapSizeMb(bitmap)} M done, cache use:${cache.size()} M / ${cache.maxSize()} M"
        )
        // The limit is recomputed after every insert, so it keeps following memory as it changes.
        resizeCache(calcSuggestMaxSize())
    }

    override fun get(key: String): Bitmap? = cache[key]


    fun onAppEnterBackground() {
        val targetSize = 5
        // Only the contents are trimmed; the limit stays as it was until the next put or prefix
        // removal recomputes it.
        cache.trimToSize(targetSize)
        DocsLogger.info(
            "KEY_MEMORY",
            "appEnterBackground()",
            88,
            "",
            "trimTo:${targetSize}M"
        )
    }

    override fun removeByPrefix(keyPrefix: String) {
        cache.removeByPrefix(keyPrefix)
        DocsLogger.info(
            "KEY_MEMORY",
            "removeAllImageWithKeyPrefix()",
            49,
            "",
            "size:${cache.size()} M / ${cache.maxSize()} M"
        )
        resizeCache(calcSuggestMaxSize())
    }

    fun onLowMemory() {
        val targetSize = 5
        cache.trimToSize(targetSize)
        DocsLogger.info(
            "KEY_MEMORY",
            "onLowMemory()",
            95,
            "",
            "trimTo:${targetSize}M"
        )
    }

}
