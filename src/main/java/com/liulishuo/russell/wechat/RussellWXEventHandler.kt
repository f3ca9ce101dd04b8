/*
 * Singleton handler that stores the latest WeChat auth result in an observable variable, where
 * WechatAuthorize waits for it.
 */
package com.liulishuo.russell.wechat

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Variable
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

object RussellWXEventHandler : ForwardingWXEventHandler {
  val authResult: Variable<Either<Throwable, SendAuthResp>?> = Variable(null)

  override fun onResp(resp: BaseResp) {
    // Other response types, and all requests, are ignored.
    if(resp is SendAuth.Resp) {
      authResult.value = resp.toEither()
    }
  }

  override fun onReq(req: BaseReq) {
    /* no-op */
  }
}
