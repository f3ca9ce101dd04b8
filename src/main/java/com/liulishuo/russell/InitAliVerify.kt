/*
 * Shows a captcha web dialog on the main thread and turns the user's outcome into a step result.
 * The processor builds a CaptchaWebViewDialog from the input's activity, scene id and prefix, and
 * its listener reports through the callback. A non-null result becomes a Response paired with the
 * scene id, a null one becomes a GeeTestGenericException, and cancelling yields a
 * GeeTestCancelledException.
 */
package com.liulishuo.russell

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.geetest.CaptchaWebViewDialog
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

@Keep
data class InitAliVerify(
    val activity: Activity,
    val sceneId: String,
    val prefix: String
) : WithProcessor<InitAliVerify, InitAliVerify.Response> by WithProcessor.of(Companion) {

    companion object : StepProcessor<InitAliVerify, Response>() {

        // singleton
        override val descriptor = Descriptor

        /**
         * Returns a fresh CompositeDisposable at once; the dialog is only built when the
         * main-thread executor runs the block, so the callback always arrives later.
         */
        override operator fun AuthContext.invoke(
            input: InitAliVerify,
            android: Context,
            callback: (Either<Throwable, Response>) -> Unit
        ): () -> Unit = CompositeDisposable().also {
            mainThreadExecutor().invoke {
                CaptchaWebViewDialog(
                    input.activity,
                    input.sceneId,
                    input.prefix,
                    object : CaptchaWebViewDialog.CaptchaListener {
                        override fun onVerifyResult(result: String?) {
                            val either: Either<Throwable, Response> = try {
                                val response = if (result != null) {
                                    Response(
                                        input.sceneId,
                                        result
                                    )
                                } else {
                                    null
                                }
                                if (response != null) {
                                    Right(response)
                                } else {
                                    // Only a null result reaches here, so the message falls back
                                    // to the fixed text.
                                    Left(GeeTestGenericException(result ?: "empty result"))
                                }
                            } catch (e: Throwable) {
                                // Any throw while building the result is sent to the callback as a
                                // Left instead of escaping the listener.
                                Left(e)
                            }
                            callback(either)
                        }

                        override fun onCaptchaCancelled() {
                            callback(Left(GeeTestCancelledException(0)))
                        }
                    }).show()
            }
        }

    }

    object Descriptor : com.liulishuo.russell.Descriptor

    @Keep
    data class Response(val sceneId: String, val captchaVerifyParam: String)
}
