package com.liulishuo.russell.wechat

import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat is not installed, so the WeChat login can't start. */
class WechatNotInstalledException : Exception("WeChat is not installed")

/** The user backed out of the WeChat authorization. */
class WXAuthCancelledException(errStr: String?) : Exception("WeChat auth cancelled: $errStr"), LoginCancelled

/** WeChat ended the authorization with error [errCode]. */
class WXAuthException(val errCode: Int, errStr: String?) : Exception("WeChat auth error $errCode: $errStr")

/** The app's WeChat API object, registered under its app id. */
internal fun createWechatApi(input: WechatInit): Either<Throwable, IWXAPI> = try {
    val api = WXAPIFactory.createWXAPI(input.context, input.appId, input.checkSignature)
    api.registerApp(input.appId)
    Right(api)
} catch (e: Throwable) {
    Left(e)
}

/**
 * Opens WeChat's authorization page; the answer comes back through the app's WXEntryActivity to
 * [RussellWXEventHandler].
 */
internal fun sendAuthRequest(input: Pair<IWXAPI, WechatAuthorize>) {
    val (api, authorize) = input
    val sent = api.sendReq(SendAuth.Req().apply {
        scope = authorize.scope
        state = authorize.state
    })
    if (!sent) throw IllegalStateException("WeChat did not take the auth request")
}
