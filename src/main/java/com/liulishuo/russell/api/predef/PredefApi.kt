package com.liulishuo.russell.api.predef

import android.content.Context

import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthResponseNarrowing
import com.liulishuo.russell.BindOAuthCode
import com.liulishuo.russell.InitiateOAuthCode
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.Processor
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.api.generic.GenericApi0
import com.liulishuo.russell.compose
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.russell.processorOf
import com.liulishuo.russell.toProcessor
import com.liulishuo.russell.wechat.SendAuthResp
import com.liulishuo.russell.wechat.WechatAuthorize
import com.liulishuo.russell.wechat.WechatInit
import com.liulishuo.russell.wechat.WechatInstance
import com.liulishuo.russell.wechat.WechatNotInstalledException
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Edits the stored constants in place and then persists them, so the block must mutate the
 * receiver for changes to be saved.
 */
fun updateConstants(block: PredefConstants.() -> Unit) = with(PredefStorage) {
    val current = load()
    current.block()
    save(current)
}

// Combines this AuthContext and the given storage into a PredefApi.
fun AuthContext.predef(storage: PredefStorage = PredefStorage.defaultStorage()): PredefApi =
        object : AuthContext by this, PredefApi, PredefStorage by storage {}

@JvmOverloads
fun bindWechat(
        token: String,
        code: String,
        isSignup: Boolean,
        context: AuthContext,
        android: Context,
        predef: PredefStorage = PredefStorage.defaultStorage(),
        callback: (Either<Throwable, BindOAuthCode.Response>) -> Unit
): () -> Unit = CompositeDisposable().apply {
    // A missing WeChat appId is reported through the callback as Left instead of being thrown.
    val appId: Either<Throwable, String> = try {
        Right(requireNotNull(predef.load().wechat.appId) { "Could not get wechat appid" })
    } catch (e: Throwable) {
        Left(e)
    }
    // On Left no request starts, so the returned disposer has nothing to release.
    when (appId) {
        is Left -> callback(Left(appId.value))
        is Right -> {
            val data = BindOAuthCode("WECHAT", appId.value, code, token, isSignup)
            // Registering the request lets the returned function dispose it.
            add(with(context) {
                BindOAuthCode.startFresh(data, android) { result ->
                    callback(
                            when (result) {
                                is Right -> Right(result.value.result)
                                is Left -> result
                            }
                    )
                }
            })
        }
    }
}

/**
 * The ready-made third-party logins, over the settings in [PredefStorage]: a screen that is an
 * AuthContext adds this and calls loginWechat. The settings come from the object itself when it is
 * also a PredefStorage (see [predef]), otherwise from the process-wide storage.
 */
interface PredefApi : AuthContext {

    val predefStorage: PredefStorage
        get() = (this as? PredefStorage) ?: PredefStorage.defaultStorage()

    /**
     * Logs in with WeChat from this screen: WeChat's authorization page, then the server's login
     * with its code. [callback] gets the result on a background thread; a missing WeChat is a
     * [com.liulishuo.russell.wechat.WechatNotInstalledException]. The returned action cancels.
     */
    fun Context.loginWechat(
        isSignup: Boolean = true,
        callback: (Either<Throwable, MaybeAuthenticationResult>) -> Unit
    ): () -> Unit {
        val wechat = predefStorage.load().wechat
        val appId = wechat.appId
        if (appId == null) {
            callback(Left(IllegalStateException("Could not get wechat appid")))
            return emptyDisposable()
        }
        val flow = wechatCode(wechat)
            .compose(processorOf { success, _, _, cb ->
                cb(Right(success.withResult(InitiateOAuthCode("WECHAT", appId, success.result.code, isSignup))))
                emptyDisposable()
            })
            .compose(InitiateOAuthCode.toProcessor())
            .compose(AuthResponseNarrowing)
        return flow.startFresh(WechatInit(appId, false, this), this) { result ->
            callback(
                when (result) {
                    is Left -> result
                    is Right -> Right(result.value.result)
                }
            )
        }
    }

    /**
     * Binds WeChat to the account of [token]: WeChat's authorization page, then the server's bind
     * with its code. The single set of predefined settings serves both kinds of account, so
     * [isIntl] picks nothing here.
     */
    fun IWXAPI.bindWechat(
        token: String,
        isIntl: Boolean,
        android: Context,
        callback: (Either<Throwable, BindOAuthCode.Response>) -> Unit
    ): GenericApi0 = GenericApi0.create { disposable ->
        val context = this@PredefApi
        val api = this
        val wechat = predefStorage.load().wechat
        val authorize = processorOf<IWXAPI, Pair<IWXAPI, WechatAuthorize>> { success, _, _, cb ->
            cb(Right(success.withResult(success.result to WechatAuthorize(wechat.scope ?: DEFAULT_SCOPE, wechat.state.orEmpty()))))
            emptyDisposable()
        }.compose(checkInstalled()).compose(WechatAuthorize.toProcessor())
        disposable.add(authorize.startFresh(api, android) { result ->
            when (result) {
                is Left -> callback(result)
                is Right -> disposable.add(
                    bindWechat(token, result.value.result.code, false, context, android, predefStorage, callback)
                )
            }
        })
    }

    private fun wechatCode(wechat: WechatConstants): Processor<WechatInit, SendAuthResp> =
        WechatInstance.toProcessor()
            .compose(processorOf { success, _, _, cb ->
                cb(Right(success.withResult(success.result to WechatAuthorize(wechat.scope ?: DEFAULT_SCOPE, wechat.state.orEmpty()))))
                emptyDisposable()
            })
            .compose(checkInstalled())
            .compose(WechatAuthorize.toProcessor())

    private fun checkInstalled(): Processor<Pair<IWXAPI, WechatAuthorize>, Pair<IWXAPI, WechatAuthorize>> =
        processorOf { success, _, _, cb ->
            cb(
                if (success.result.first.isWXAppInstalled) Right(success)
                else Left(ProcessorException.wrap(WechatNotInstalledException(), success.descriptors))
            )
            emptyDisposable()
        }

}

/** The WeChat scope asked for when the settings name none: the user's profile. */
private const val DEFAULT_SCOPE = "snsapi_userinfo"
