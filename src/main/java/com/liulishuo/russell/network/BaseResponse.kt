package com.liulishuo.russell.network

import androidx.annotation.Keep
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

/**
 * The fields every reply of the login server may carry: on failure an error [code] and a message
 * [msg] for the user, absent on success. Each reply class extends this so the same check applies.
 */
@Keep
open class BaseResponse {
    val code: String? = null
    val msg: String? = null
}

/** A reply that carries an error code becomes a [RussellException]; any other is a success. */
fun <T : BaseResponse> T.toEither(): Either<Throwable, T> {
    val code = code
    return if (code.isNullOrBlank()) Right(this) else Left(RussellException(code, msg))
}
