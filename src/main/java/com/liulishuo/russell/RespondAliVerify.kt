package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

@Keep
data class RespondAliVerify(
    val session: String,
    val mobile: String,
    val resp: InitAliVerify.Response,
    val isSignup: Boolean
) {
    @Keep
    object Descriptor: com.liulishuo.russell.Descriptor

    companion object : StepProcessor<Params, RequestVerificationCode.Response>() {

        override val descriptor: Descriptor = Descriptor

        /**
         * Read once when the companion initialises; later changes to Russell.Api.instance do not
         * affect this value.
         */
        val api: String = Russell.Api.respondToAuthChallenge

        /**
         * Errors pass through unchanged, and a successful raw response is narrowed to
         * RequestVerificationCode.Response. The function returned by post is returned as is.
         */
        override fun AuthContext.invoke(
            input: Params,
            android: Context,
            callback: (Either<Throwable, RequestVerificationCode.Response>) -> Unit
        ): () -> Unit =
            // reuses RequestVerificationCode's response
            post(api, input, android) { it: Either<Throwable, RequestVerificationCode.RawResponse> ->
                callback(
                    when (it) {
                        is Left -> it
                        is Right -> it.value.narrow
                    }
                )
            }
    }

    @Keep
    class Params(
        val session: String,
        base: RussellRequest,
        val aliVerifyResp: Resp
    ) : RussellRequest.Impl(base),
        WithProcessor<Params, RequestVerificationCode.Response> by WithProcessor(RespondAliVerify) {

        /**
         * The same constant for every instance, rather than a constructor argument.
         */
        val challengeType: String = "ALI_VERIFY"

        @Keep
        data class Resp(
            val mobile: String,
            val captchaVerifyParam: String,
            val sceneId: String
        )
    }
}
