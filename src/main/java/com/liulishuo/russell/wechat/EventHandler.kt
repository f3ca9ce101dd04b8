/*
 * Chains two WeChat event handlers so both see every event in order, and maps a WeChat auth
 * response to a failure or a success value.
 */
package com.liulishuo.russell.wechat

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * The first handler runs before the second; if the first throws, the second never sees that event.
 */
internal fun andThenImpl(first: IWXAPIEventHandler, second: IWXAPIEventHandler): IWXAPIEventHandler =
  object : IWXAPIEventHandler {
    override fun onResp(resp: BaseResp) {
      first.onResp(resp)
      second.onResp(resp)
    }

    override fun onReq(req: BaseReq) {
      first.onReq(req)
      second.onReq(req)
    }
  }

/**
 * Cancellation is tested before the general non-OK check so it gets its own exception type; only
 * ERR_OK yields code, state, url and lang.
 */
fun SendAuth.Resp.toEither(): Either<Throwable, SendAuthResp> =
  if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
    Left(WXAuthCancelledException(errStr))
  } else if(errCode != BaseResp.ErrCode.ERR_OK){
    Left(WXAuthException(errCode, errStr))
  } else {
    Right(SendAuthResp(code, state, url, lang))
  }
