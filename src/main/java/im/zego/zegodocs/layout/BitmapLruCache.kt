/*
 * Caches bitmaps by string key, sized in whole megabytes. The cache can remove every entry whose
 * key starts with a given prefix. It also estimates free heap space, which callers compare with a
 * bitmap's size before they decode it.
 */
package im.zego.zegodocs.layout

import android.graphics.Bitmap
import androidx.collection.LruCache
import kotlin.math.ceil

class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    // ── 工具方法 ─────────────────────────────────────────────────

    /**
     * 删去全部目标前缀的缓存条目
     */
    fun removeByPrefix(prefix: String) {
        // snapshot() returns a copy of the entries, so each removal leaves the loop's own map
        // untouched; entries added after the copy is taken are not removed.
        val snapshot = snapshot()
        for (key in snapshot.keys) {
            if (key.startsWith(prefix)) {
                remove(key)
            }
        }
    }

    // ── 重写 ────────────────────────────────────────────────────

    override fun sizeOf(key: String, value: Bitmap): Int = getBitmapSizeMb(value)

    companion object {
        /** 估算位图占用内存（MB，每像素 4 字节） */
        @JvmStatic
        fun getBitmapSizeMb(bitmap: Bitmap): Int {
            // Sizes count whole megabytes, rounded up: a 500×500 bitmap is 1,000,000 bytes and
            // counts as 1.
            val sizeFloat = bitmap.width.toFloat() * bitmap.height * 4
            val sizeMb = ceil(sizeFloat.toDouble() / (1 shl 20)).toFloat()
            return sizeMb.toInt()
        }

        /** 可用内存（MB）= 最大堆 - 已用堆 */
        @JvmStatic
        val availableMemoryMb: Int
            get() {
                val maxPss    = (Runtime.getRuntime().maxMemory() ushr 20).toInt()
                val totalPss  = (Runtime.getRuntime().totalMemory() ushr 20).toInt()
                val freePss   = (Runtime.getRuntime().freeMemory() ushr 20).toInt()
                // Each term is cut down to whole megabytes before subtracting. For example, max
                // 512, total 200 and free 50 give 512 − (200 − 50) = 362.
                return maxPss - (totalPss - freePss)
            }
    }
}
