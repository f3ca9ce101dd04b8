package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.russell.network.toEither

/**
 * The reply of initiate_auth and respond_to_auth_challenge: either the next challenge the server
 * asks for ([challengeType] with its [session]) or, when the flow is done, [authResult] (key
 * "authenticationResult"), the JSON object with the tokens and the user (read through
 * [JsonAuthenicationResult]).
 */
@Keep
class AuthResponse(
    val challengeType: String?,
    val session: String?,
    val challengeParams: Map<String, Any>?,
    val challengeInfo: Map<String, Any>?,
    @SerializedName("authenticationResult")
    val authResult: Map<String, Any>?
) : com.liulishuo.russell.network.BaseResponse() {

    /** The tokens and user of a finished flow; a challenge or a server error is a Left. */
    fun toAuthenticationResult(): Either<Throwable, AuthenticationResult> = when (val checked = toEither()) {
        is Left -> checked
        is Right -> {
            val json = authResult?.let { JsonAuthenicationResult(it) }
            if (json?.accessToken == null) {
                Left(IllegalArgumentException("No authentication result in response (challenge $challengeType)"))
            } else {
                Right(
                    AuthenticationResult(
                        listOf(
                            "accessToken" to json.accessToken,
                            "refreshToken" to json.refreshToken,
                            "expiresAtSec" to json.expiresAtSec,
                            "nick" to json.nick,
                            "avatar" to json.avatar,
                            "login" to json.login,
                            "expiresInSec" to json.expiresInSec?.toInt(),
                            "id" to json.id,
                            "mobile" to json.mobile,
                            "appId" to json.appId,
                            "pwdExist" to json.pwdExist,
                            "isNewRegister" to json.isNewRegister
                        ).filterNonNullValues().toMap()
                    )
                )
            }
        }
    }

    override fun toString(): String = "AuthResponse(challengeType=$challengeType, session=$session)"
}

/**
 * The outcome of a login that may need one more step: [Success] carries the tokens, [VerifyMobile]
 * means the account needs a mobile number first (see
 * [com.liulishuo.russell.ui.real_name.navigationIntent]).
 */
sealed class MaybeAuthenticationResult {
    data class Success(val result: AuthenticationResult) : MaybeAuthenticationResult()

    data class VerifyMobile(
        val session: String,
        val challengeInfo: Map<String, Any>?,
        val isSignup: Boolean = true
    ) : MaybeAuthenticationResult()
}

/** The user declined to create an account when the server offered one. */
class CreateAccountCancelledException : Exception("Account creation cancelled"), LoginCancelled

/**
 * The last step of the token flows: the tokens of a finished flow, anything else is an error.
 */
object AuthenticationOrThrow : StepProcessor<AuthResponse, AuthenticationResult>(), Descriptor {
    override val descriptor: Descriptor get() = this

    override fun AuthContext.invoke(
        input: AuthResponse,
        android: Context,
        callback: (Either<Throwable, AuthenticationResult>) -> Unit
    ): () -> Unit {
        callback(input.toAuthenticationResult())
        return emptyDisposable()
    }

    override fun toString(): String = "AuthenticationOrThrow"
}

/**
 * The last step of the flows that may end in a challenge (OAuth, password, one-tap): tokens become
 * [MaybeAuthenticationResult.Success], VERIFY_MOBILE becomes
 * [MaybeAuthenticationResult.VerifyMobile], and CREATE_ACCOUNT asks the context's
 * [Swizzle.createAccountHandler] before creating the account and reading the reply again.
 */
object AuthResponseNarrowing : StepProcessor<AuthResponse, MaybeAuthenticationResult>(), Descriptor {
    override val descriptor: Descriptor get() = this

    override fun AuthContext.invoke(
        input: AuthResponse,
        android: Context,
        callback: (Either<Throwable, MaybeAuthenticationResult>) -> Unit
    ): () -> Unit {
        val checked = input.toEither()
        val session = input.session
        return when {
            checked is Left -> {
                callback(checked)
                emptyDisposable()
            }
            input.authResult != null -> {
                callback(
                    when (val result = input.toAuthenticationResult()) {
                        is Left -> result
                        is Right -> Right(MaybeAuthenticationResult.Success(result.value))
                    }
                )
                emptyDisposable()
            }
            input.challengeType == Russell.Challenge.verifyMobile && session != null -> {
                callback(Right(MaybeAuthenticationResult.VerifyMobile(session, input.challengeInfo)))
                emptyDisposable()
            }
            input.challengeType == Russell.Challenge.createAccount && session != null ->
                createAccount(input, session, android, callback)
            else -> {
                callback(Left(IllegalArgumentException("Malformed response $input")))
                emptyDisposable()
            }
        }
    }

    private fun AuthContext.createAccount(
        input: AuthResponse,
        challengeSession: String,
        android: Context,
        callback: (Either<Throwable, MaybeAuthenticationResult>) -> Unit
    ): () -> Unit {
        val session = challengeSession
        val context = this
        val disposable = CompositeDisposable()
        val answer = object : CreateAccountCallback {
            override val session: String = challengeSession

            override fun getChallengeParams(): Map<String, Any>? = input.challengeParams

            override fun getNick(): String? = input.challengeParams?.get("nick") as? String

            override fun getAvatar(): String? = input.challengeParams?.get("avatar") as? String

            override fun proceed() {
                disposable.add(with(CreateAccount) {
                    context.invoke(session, android) { created ->
                        if (disposable.isDisposed) return@invoke
                        when (created) {
                            is Left -> callback(created)
                            is Right -> disposable.add(with(AuthResponseNarrowing) {
                                context.invoke(created.value, android, callback)
                            })
                        }
                    }
                })
            }

            override fun error(e: Throwable) {
                if (!disposable.isDisposed) callback(Left(e))
            }

            override fun cancel() {
                if (!disposable.isDisposed) callback(Left(CreateAccountCancelledException()))
            }
        }
        val handler = (this as? Swizzle)?.createAccountHandler
        if (handler == null) answer.proceed() else answer.handler()
        return disposable
    }

    override fun toString(): String = "AuthResponseNarrowing"
}
