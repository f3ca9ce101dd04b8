package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.toEither
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 登出的Step
 */
@Keep
data class SignOut(val appId: AppIdKind, val token: String, val refreshToken: String) :
        WithProcessor<SignOut, BaseResponse> by WithProcessor.of(Companion) {

    /**
     * Step 的具体实现
     */
    companion object : StepProcessor<SignOut, BaseResponse>() {
        /**
         * The API is read once, when the companion object is first used. Descriptor's toString
         * also reads it.
         */
        val api = Russell.Api.signOut

        override val descriptor: Descriptor = Descriptor

        /**
         * 登出请求：以 POST 请求发送 [input]，成功返回的 [BaseResponse] 再经 [toEither] 转换后交给 callback
         *
         * @receiver AuthContext Russell对接方注入的上下文
         * @param input SignOut 登出接口的参数
         * @param android Context 安卓相关的上下文
         * @param callback Step最终的输出
         */
        override fun AuthContext.invoke(
            input: SignOut,
            android: Context,
            callback: (Either<Throwable, BaseResponse>) -> Unit
        ): () -> Unit {
            // Returns the disposer from auth, so callers cancel the request through the returned
            // closure.
            return auth<BaseResponse>(api, input, android) {
                // Only a Right is mapped through toEither. A Left from auth is forwarded
                // unchanged.
                callback(
                    when (it) {
                        is Left -> it
                        is Right -> it.value.toEither()
                    }
                )
            }
        }

        /**
         * 一个便捷的方法来生成参数
         *
         * @param appId AppIdKind 业务的标识符
         * @param token String
         * @param refreshToken String 默认为空字符串
         */
        @JvmOverloads
        @JvmStatic
        fun params(appId: AppIdKind, token: String, refreshToken: String = "") =
                Params(SignOut(appId, token, refreshToken))
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        /**
         * Printing the descriptor touches api, which initialises the companion object if it has
         * not run yet.
         */
        override fun toString() = "Processor for at $api"
    }

    /**
     * 包装 [SignOut] 参数的类
     */
    @Keep
    data class Params(val signOutParams: SignOut)
}
