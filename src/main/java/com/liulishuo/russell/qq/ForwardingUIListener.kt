package com.liulishuo.russell.qq

import com.tencent.tauth.IUiListener

/**
 * A QQ listener utility that allows chaining.
 */

interface ForwardingUIListener : IUiListener {
  infix fun andThen(another: IUiListener): IUiListener = combine(this, another)
  /**
   * Same as andThen with the two listeners swapped.
   */
  infix fun prependTo(another: IUiListener): IUiListener = combine(another, this)
}
