/*
 * Adds infix operators that chain this handler with another one.
 */
package com.liulishuo.russell.wechat

import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

interface ForwardingWXEventHandler : IWXAPIEventHandler {
  infix fun andThen(another: IWXAPIEventHandler): IWXAPIEventHandler =
    andThenImpl(this, another)

  /**
   * Runs the other handler first, the reverse order of andThen.
   */
  infix fun compose(another: IWXAPIEventHandler): IWXAPIEventHandler =
    andThenImpl(another, this)
}
