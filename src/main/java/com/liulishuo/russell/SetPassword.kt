/*
 * Sends a set-password request as one step processor. Each SetPassword input is first materialized
 * into a Params body, then POSTed to the base URL plus the set_password path. The network result
 * is turned into an Either for the callback, and the returned function disposes the pending
 * request.
 */
package com.liulishuo.russell

import android.content.Context
import androidx.annotation.Keep
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.network.BaseResponse
import com.liulishuo.russell.network.toEither

sealed class SetPassword {
    /**
     * Turns the input into the object that is sent as the request body, and may pull values from
     * the auth context.
     */
    abstract fun materialize(context: AuthContext): Params

    /**
     * A Params is already a body, so materializing it returns the same instance.
     */
    open class Params : SetPassword() {
        override fun materialize(context: AuthContext): Params {
            return this
        }
    }

    /**
     * Use a token and a session to set password
     */
    @Keep
    data class WithSession(val token: String, val session: String, val password: String) :
        Params()

    /**
     * Use current password to set new password
     */
    data class WithPWD(val token: String, val currentPwd: String, val password: String) :
        SetPassword() {
        @Keep
        data class Params(
            val token: String,
            val currentPwd: String,
            val password: String,
            val poolId: String
        ) : SetPassword.Params()

        /**
         * Adds the pool id from the context, since this input class does not carry it but the body
         * sent for it must.
         */
        override fun materialize(context: AuthContext): SetPassword.Params {
            return Params(token, currentPwd, password, context.poolId)
        }
    }

    object Descriptor : com.liulishuo.russell.Descriptor {
        override fun toString(): String {
            // Reads the companion's api, so this prints "Processor for /api/v2/set_password".
            return "Processor for $api"
        }
    }

    @Keep
    class Response : BaseResponse()

    /**
     * As a companion, the SetPassword type itself serves as the step processor for every
     * SetPassword input.
     */
    companion object : StepProcessor<SetPassword, Response>() {
        val api: String = Russell.Api.setPassword
        override val descriptor: Descriptor = Descriptor

        override fun AuthContext.invoke(
            input: SetPassword,
            android: Context,
            callback: (Either<Throwable, Response>) -> Unit
        ): () -> Unit {
            // A network failure (Left) is forwarded unchanged. A received response (Right) goes
            // through toEither, so the callback sees one Either in both cases.
            val responseListener = { it: Either<Throwable, Response> ->
                callback.invoke(
                    when (it) {
                        is Left -> it
                        is Right -> it.value.toEither()
                    }
                )
            }
            val headers = mapOf<String, String>()
            val disposable = CompositeDisposable()
            // The network request's handle goes into a CompositeDisposable, which is returned as
            // the cancel function for the caller.
            disposable.add(
                this.network.request(
                    params = AuthNetwork.Params(
                        method = "POST",
                        url = this.baseURL + api,
                        queries = mapOf(),
                        headers = headers,
                        body = input.materialize(this),
                        responseCls = Response::class.java
                    ),
                    context = android,
                    callback = { responseListener(it) }
                )
            )
            return disposable
        }

        /**
         * A password needs at least 8 characters, a digit and an ASCII letter. "abcd1234" passes,
         * "abcdefgh" fails with no digit, and "abc123" fails on length.
         */
        fun isValidPassword(password: String): Boolean {
            return password.length >= 8 && password.contains(Regex("\\d")) && password.contains(Regex("[a-zA-Z]"))
        }
    }
}
