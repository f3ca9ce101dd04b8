/*
 * Shared helpers for the Flutter plugins: an error-log shortcut without a throwable, a property
 * delegate that reads MethodCall arguments, and readRawCached, which loads a raw resource on an IO
 * worker with a one-time prefetched copy and a weak-reference cache.
 */
@file:JvmName("BootstrappingKt")

package com.liulishuo.sprout.flutter

import android.content.res.Resources
import androidx.annotation.RawRes
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.sprout.utils.SproutLog
import io.flutter.plugin.common.MethodCall
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

fun SproutLog.flutterE(tag: String, msg: String) {
    e(tag, msg, null)
}


/**
 * With a declaration like val x: String? by call, this returns the argument named "x". T is not
 * checked here, so a type mismatch shows up where the value is used.
 */
operator fun <T> MethodCall.getValue(thisRef: Any?, property: KProperty<*>): T? =
    argument(property.name)

/**
 * 读取 raw 资源，读取结果以弱引用缓存来避免OOM
 * 同时利用 [prefetch] 来进行预加载
 *
 * @param id 资源id
 * @param prefetch 是否立即进行资源的读取
 * @return 执行读取的 worker 以及读取函数
 */
fun Resources.readRawCached(
    @RawRes id: Int,
    prefetch: Boolean=true
): Pair<Disposable, ((Either<Throwable, ByteArray>) -> Unit) -> Unit> {
    // Strong reference to the prefetched bytes, held only until the first read takes it.
    var prefetchedVal: ByteArray? = null
    var cached: WeakReference<ByteArray>? = null
    // One IO worker runs its scheduled reads in order, so a prefetch scheduled here finishes
    // before any later call is served.
    val scheduler = Schedulers.io().createWorker()
    val readRawResouce: ((Either<Throwable, ByteArray>) -> Unit) -> Unit = { cb ->
        scheduler.schedule {
            // 预加载的值只使用一次，取出后置空
            val originalValue = prefetchedVal ?: cached?.get()
            // Cleared after one use. For example, after a prefetch the first call gets the
            // prefetched bytes, and a second call gets the weak copy if it is still alive or reads
            // the resource again.
            prefetchedVal = null
            cb(originalValue?.let { Either.right(it) }
                ?: try {
                    // 支持lazy加载
                    val newValue = openRawResource(id).use { it.readBytes() }
                    cached = WeakReference(newValue)
                    Right(newValue)
                } catch (e: Throwable) {
                    Left(e)
                }
            )
        }
    }
    // A prefetch runs the same read immediately; only a Right result is stored in prefetchedVal,
    // so a failed prefetch leaves nothing behind and the next call reads again.
    if (prefetch) {
        // 如果加预加载，使用strong ref
        // 否则使用的是weakRef
        readRawResouce {
            (it as? Right<*>)?.value?.let { value ->
                prefetchedVal = value as ByteArray
            }
        }
    }
    // Disposing the returned worker cancels its pending reads, including a prefetch that has not
    // run yet.
    return Pair(scheduler, readRawResouce)
}
