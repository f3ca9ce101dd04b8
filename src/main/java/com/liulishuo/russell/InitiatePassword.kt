/*
 * Models the first step of a password flow: an account identifier, its kind, the auth flow and a
 * signup flag. The companion object is the step processor. It builds signed request params through
 * buildParams, posts them to the initiate-auth endpoint, and reduces the raw reply to a session.
 * UidType turns the identifier and the pool id into the matching CodeParams. RawResponse.narrow
 * accepts a reply only when its base response check passes, the challenge type is VERIFY_CODE, and
 * a session is present.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.toEither

data class InitiatePassword(
    val uid: String,
    val uidType: UidType,
    val authFlowType: AuthFlowType,
    val isSignup: Boolean
) {

    @Suppress("UNUSED")
    enum class AuthFlowType(val rawType: String) {
        ResetPwd("RESET_PWD"), LoginByCode("LOGIN_BY_CODE")
    }

    /**
     * Each constant is itself a function from (uid, poolId) to CodeParams, so callers invoke the
     * enum value directly; the two values returned by sign are destructured into the timestamp and
     * signature fields.
     */
    enum class UidType : (String, String) -> CodeParams {
        Mobile {
            override fun invoke(mobile: String, poolId: String): CodeParams.Mobile {
                return sign(mobile, poolId).let { (ts, sig) -> CodeParams.Mobile(mobile, ts, sig) }
            }
        },
        Email {
            override fun invoke(email: String, poolId: String): CodeParams.Email {
                return sign(email, poolId).let { (ts, sig) -> CodeParams.Email(email, ts, sig) }
            }
        }
    }

    data class Response(val session: String)

    @Keep
    class RawResponse(val challengeType: String?, val session: String?) : BaseResponse() {

        /**
         * Validation has two stages: toEither first turns an error-carrying base response into
         * Left, then the payload must match. For example, challengeType "VERIFY_CODE" with a null
         * session still yields Left(IllegalArgumentException).
         */
        val narrow: Either<Throwable, Response>
            get() = when (val checked = toEither()) {
                is Left -> checked
                is Right -> {
                    val raw = checked.value
                    val session = raw.session
                    if (raw.challengeType == "VERIFY_CODE" && session != null) {
                        Right(Response(session))
                    } else {
                        Left(IllegalArgumentException("Malformed response at InitiatePassword $raw"))
                    }
                }
            }
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString(): String = "Processor for InitiatePassword at $api"
    }

    /**
     * Invoking the step returns the cancel function produced by post.
     */
    companion object : StepProcessor<InitiatePassword, Response>() {

        val api: String = Russell.Api.initiateAuth

        override val descriptor: com.liulishuo.russell.Descriptor = InitiatePassword.Descriptor

        override fun AuthContext.invoke(
            input: InitiatePassword, android: Context,
            callback: (Either<Throwable, Response>) -> Unit
        ): () -> Unit {

            // Transport or parse failures reach the callback unchanged; only a successful raw body
            // goes through narrow.
            return post<RawResponse>(
                api,
                emptyMap(),
                buildParams(this, input, android),
                android
            ) { response: Either<Throwable, RawResponse> ->
                callback(
                    when (response) {
                        is Left -> response
                        is Right -> response.value.narrow
                    }
                )
            }
        }

    }

    sealed class CodeParams {

        @Keep
        data class Mobile(
            val mobile: String,
            val timestampSec: Int,
            val sig: String
        ) : CodeParams()

        @Keep
        data class Email(
            val email: String,
            val timestampSec: Int,
            val sig: String
        ) : CodeParams()
    }

    @Suppress("CanBeParameter")
    @Keep
    class Params
    /**
     * The constructor is internal, so instances are created inside this module, such as by
     * buildParams.
     */
    internal constructor(
        val codeParams: CodeParams,
        val authFlow: String,
        base: RussellRequest
    ) : RussellRequest.Impl(base)

}
