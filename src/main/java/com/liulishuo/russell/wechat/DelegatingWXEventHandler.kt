/*
 * Passes each WeChat request and response on to an inner handler that can be replaced or cleared
 * at any time.
 */
package com.liulishuo.russell.wechat

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class DelegatingWXEventHandler(private var delegate: IWXAPIEventHandler?) : IWXAPIEventHandler {
  fun setDelegate(delegate: IWXAPIEventHandler?) {
    this.delegate = delegate
  }

  fun getDelegate(): IWXAPIEventHandler? = delegate

  override fun onResp(resp: BaseResp?) {
    // With no delegate set, the event is simply dropped.
    delegate?.onResp(resp)
  }

  override fun onReq(req: BaseReq?) {
    delegate?.onReq(req)
  }
}
