/*
 * Implementers supply only unwrap and get defaults that read the network, URL, platform and pool
 * id from the wrapped AuthContext.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.network.AuthNetwork

// Takes the context values from the wrapped AuthContext.
interface WithAuthContext : AuthContext, With<AuthContext> {
  override val baseURL: String get() = unwrap().baseURL
  override val clientPlatform: String get() = unwrap().clientPlatform
  override val network: AuthNetwork get() = unwrap().network
  override val poolId: String get() = unwrap().poolId
  /**
   * AuthEnvs computes the id from the wrapped context and the receiver Android Context.
   */
  override val Context.deviceId: String get() = AuthEnvs.deviceId(unwrap(), this)
}
