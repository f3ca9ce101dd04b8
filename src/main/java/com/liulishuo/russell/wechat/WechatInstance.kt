/*
 * Step that builds the WeChat API object from WechatInit and reports the result straight away.
 */
package com.liulishuo.russell.wechat

import android.content.Context
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.emptyDisposable
import com.tencent.mm.opensdk.openapi.IWXAPI

object WechatInstance : StepProcessor<WechatInit, IWXAPI>() {
  override val descriptor = Descriptor

  override fun AuthContext.invoke(
    input: WechatInit,
    androidContext: Context,
    callback: (Either<Throwable, IWXAPI>) -> Unit
  ): () -> Unit {
    // The step completes synchronously, so there is nothing to cancel and an empty disposable is
    // returned.
    callback(createWechatApi(input))
    return emptyDisposable()
  }

  object Descriptor : com.liulishuo.russell.Descriptor
}
