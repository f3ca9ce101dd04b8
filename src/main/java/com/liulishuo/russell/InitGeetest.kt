package com.liulishuo.russell

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

/**
 * A request together with what a Geetest captcha needs if the server asks for one: the screen to
 * show it on and the screen's captcha helper.
 */
data class WithGeetest<out T>(
    val activity: Activity,
    val bind: GT3GeetestUtilsBind,
    val value: T
)

/**
 * The Geetest captcha the server asked for ([challenge] and [gt] from its GEETEST challenge); its
 * result is answered with [RespondGeetest].
 *
 * The Geetest SDK here shows no captcha, so this step takes Geetest's failback answer at once: the
 * challenge back with an empty validate and seccode, and the server decides whether that passes.
 */
@Keep
data class InitGeetest(
    val bind: GT3GeetestUtilsBind,
    val activity: Activity,
    val challenge: String,
    val gt: String
) : WithProcessor<InitGeetest, InitGeetest.Response> by WithProcessor.of(Companion) {

    /** The captcha's answer, sent back as geetestChallenge, geetestValidate and geetestSeccode. */
    @Keep
    data class Response(val challenge: String, val validate: String, val seccode: String)

    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString(): String = "Processor for InitGeetest"
    }

    companion object : StepProcessor<InitGeetest, Response>() {
        override val descriptor: com.liulishuo.russell.Descriptor = Descriptor

        override fun AuthContext.invoke(
            input: InitGeetest,
            android: Context,
            callback: (Either<Throwable, Response>) -> Unit
        ): () -> Unit {
            callback(Right(Response(input.challenge, "", "")))
            return emptyDisposable()
        }
    }
}

/** The captcha failed; [message] is what it reported. */
class GeeTestGenericException(message: String) : Exception(message)

/** The user closed the captcha; [code] is the close status. */
class GeeTestCancelledException(val code: Int) : Exception("Captcha cancelled ($code)"), LoginCancelled
