package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either

/**
 * 这是 Russell 的最小一个 Step，它为一个方法的运行准备了上下文和输入，方法的输出则分为 Left 或者 Right，
 * **Left** 表示这一步没有达到预期（包括出了异常），**Right** 则表示达到了预期。
 */
interface SingleStep<T, R> {
    /**
     * 触发 Step 的方法。
     *
     * @receiver AuthContext Russell对接方注入的上下文
     * @param [input] T 你输入的参数
     * @param android Context 业务可能会须要安卓相关的上下文，所以我们额外接受了一个 Context
     * @param callback (Either<Throwable, R>) -> Unit 每个步骤最终输出的结果
     * @return [Function0] 用于取消这个 Step 的闭包
     */
    operator fun AuthContext.invoke(
        input: T,
        android: Context,
        callback: (Either<Throwable, R>) -> Unit
    ): () -> Unit
}
