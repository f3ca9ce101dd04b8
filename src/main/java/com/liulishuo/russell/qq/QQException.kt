package com.liulishuo.russell.qq

import android.app.Activity
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

/** Marks the errors of the QQ login, so callers can tell them from server errors. */
interface QQException

/** The user backed out of the QQ login. */
class QQLoginCancelledException : Exception("QQ login cancelled"), QQException, LoginCancelled

/** QQ is not installed, so the QQ login can't start. */
class QQNotInstalledException : Exception("QQ is not installed"), QQException

/** The installed QQ can't do single sign-on. */
class QQSsoNotSupportedException : Exception("QQ does not support SSO login"), QQException

/** One listener that tells [first] and then [second] of every QQ outcome. */
fun combine(first: IUiListener, second: IUiListener): IUiListener = object : IUiListener {
    override fun onComplete(response: Any?) {
        first.onComplete(response)
        second.onComplete(response)
    }

    override fun onCancel() {
        first.onCancel()
        second.onCancel()
    }

    override fun onError(uiError: UiError?) {
        first.onError(uiError)
        second.onError(uiError)
    }
}

/**
 * Reads QQ's login response (a JSON object with access_token, openid and expires_in); anything else
 * is a [QQMalformedResponseException].
 */
fun Any?.toAuthResp(): Either<Throwable, QQAuthResp> {
    val json = when (this) {
        is JSONObject -> this
        is String -> runCatching { JSONObject(this) }.getOrNull()
        else -> null
    }
    val token = json?.optString("access_token").orEmpty()
    val openId = json?.optString("openid").orEmpty()
    return if (token.isEmpty() || openId.isEmpty()) {
        Left(QQMalformedResponseException(this))
    } else {
        Right(QQAuthResp(token, openId, json?.optString("expires_in").orEmpty()))
    }
}

/** The activity the QQ login runs from: the given one, or the fragment's. */
fun QQAuthorize.asActivity(): Activity? = when (val input = input) {
    is QQAuthorize.Input.ActivityInput -> input.activity
    is QQAuthorize.Input.FragmentInput -> input.fragment.activity
}
