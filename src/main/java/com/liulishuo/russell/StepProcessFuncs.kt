package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.emptyDisposable

/**
 * 在处理一些边界情况和构建 Processor 的时候有一些默认的装饰器函数
 *
 * 目前有两个：[error] 和 [asProcessor]
 *
 * \- [error] 构造一个总是直接返回 **Left** 的闭包，提供一个 Throwable 的输出
 *
 * \- [asProcessor] 把一个闭包原样作为 Step 返回
 *
 */
object StepProcessFuncs {

    /**
     * 构造一个总是直接返回 **Left** 的闭包，[Throwable] 由 [e] 在调用时构造。
     */
    fun <T, R> error(
        e: () -> Throwable
    ): AuthContext.(input: T, android: Context, callback: (Either<Throwable, R>) -> Unit) -> (() -> Unit) {
        // The callback runs synchronously before anything is returned. e runs on every call, so
        // each call builds a new Throwable.
        return { _, _, callback ->
            callback(
                Left(e())
            )
            // The result has already been delivered, so there is nothing left to cancel.
            emptyDisposable()
        }
    }

    /**
     *
     * 标注一个闭包作为 Step 的闭包，指定其上下文、输入和输出的类型。
     *
     * @param block 作为 Step 的闭包
     * @return 原样返回的 [block]
     */
    fun <T, R> asProcessor(block: (authContect: AuthContext, input: T, androidContext: Context, callback: (Either<Throwable, R>) -> Unit) -> (() -> Unit)): (authContext: AuthContext, input: T, androidContext: Context, callback: (Either<Throwable, R>) -> Unit) -> (() -> Unit) {
        // This only fixes the parameter and result types. The same block is returned.
        return block
    }
}
