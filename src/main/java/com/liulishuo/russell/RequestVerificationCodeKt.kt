package com.liulishuo.russell

import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

/**
 * The first half of the SMS login: asks the server to send a code to the number of a
 * [RequestVerificationCode] (usually an [InitiateSms]), runs the captcha the server may ask for
 * first, and hands on the session the code belongs to as a [RespondSMSWithoutCode], which the
 * second half runs on the code the user types.
 *
 * Run it with a [WithGeetest] so a captcha has a screen to show on (RxJava1Api/RxJava2Api's
 * toSingle(activity, bind, request)).
 */
fun requestVerificationCode(): ProcessorBuilder<WithGeetest<RequestVerificationCode>, RespondSMSWithoutCode> =
    RequestVerificationCodeBuilder

private object RequestVerificationCodeBuilder :
    ProcessorBuilder<WithGeetest<RequestVerificationCode>, RespondSMSWithoutCode> {

    override val tag: String = "request_verification_code"

    override fun build(): Processor<WithGeetest<RequestVerificationCode>, RespondSMSWithoutCode> =
        processorOf<WithGeetest<RequestVerificationCode>, Pair<WithGeetest<RequestVerificationCode>, RequestVerificationCode.Response>> { success, context, android, callback ->
            // The request itself goes out without the screen; the screen stays paired with the
            // reply for the captcha step.
            RequestVerificationCode.invoke(success.withResult(success.result.value), context, android) {
                callback(
                    when (it) {
                        is Left -> it
                        is Right -> Right(it.value.withResult(success.result to it.value.result))
                    }
                )
            }
        }
            .compose(VerificationCodeStep1WithGeetest)
            .compose(processorOf { success, _, _, callback ->
                val (request, response) = success.result
                callback(
                    when (response) {
                        is RequestVerificationCode.Response.SmsCode -> Right(
                            success.withResult(
                                RespondSMSWithoutCode(request.target, request.isSignup, response.session, response.challengeInfo)
                            )
                        )
                        is RequestVerificationCode.Response.VerifyCode -> Right(
                            success.withResult(
                                RespondSMSWithoutCode(request.target, request.isSignup, response.session, response.challengeInfo)
                            )
                        )
                        else -> Left(
                            ProcessorException.wrap(
                                IllegalArgumentException("Unexpected reply to a code request: $response"),
                                success.descriptors
                            )
                        )
                    }
                )
                emptyDisposable()
            })
}
