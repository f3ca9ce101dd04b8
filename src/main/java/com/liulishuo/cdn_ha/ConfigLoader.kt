/*
 * Caches a value from a callback-based loader and serves it only while it is fresh; getValue
 * starts a reload when the cache is empty or stale. At most one load runs at a time.
 */
package com.liulishuo.cdn_ha

/**
 * 一个负责加载配置 [T] 返回配置的 loader。
 *
 * [T] 仅适合不可变对象。如果 [T] 是集合类型，建议先使用不可变的集合。
 */
internal class ConfigLoader<T>(
  val validDurationMS: Long = 5 * 60 * 1_000,
  val fetchAfterMS: Long = 10 * 60 * 1_000,
  private val loader: ((T) -> Unit) -> Unit
) {
  private var cachedValue: Pair<T, Long>? = null

  private var isLoading: Boolean = false

  @Synchronized fun getValue(): T? {
    val value = cachedValue ?: run {
      tryLoad()
      return null
    }
    val (config, timestamp) = value
    val ageMs = System.currentTimeMillis() - timestamp
    if (ageMs >= fetchAfterMS || ageMs > validDurationMS) {
      tryLoad()
    }
    // With the defaults, a value six minutes old is past the five-minute validity, so it starts a
    // reload and null is returned.
    return config.takeIf { ageMs <= validDurationMS }
  }

  private fun tryLoad() {
    if (isLoading) return
    isLoading = true

    loader { value ->
      val finalValue = value?.let { it to System.currentTimeMillis() }

      synchronized(this@ConfigLoader) {
        // A null result keeps the old cache, and clearing isLoading lets a later call retry.
        if (finalValue != null) cachedValue = finalValue
        isLoading = false
      }
    }
  }

  companion object { }
}
