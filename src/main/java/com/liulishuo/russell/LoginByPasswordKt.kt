/*
 * Builds the login request from uid and pwd, adding a timestamp and signature derived from pwd and
 * the pool id, over the auth context's base request.
 */
package com.liulishuo.russell

import android.content.Context

/** Builds the request parameters of [LoginByPassword] for [authContext]. */
internal fun LoginByPassword.buildParams(
  authContext: AuthContext, androidContext: Context
): LoginByPassword.Params {
  // sign returns a pair, destructured here into the timestamp in seconds and the signature.
  val (timestampSec, sig) = sign(pwd, authContext.poolId)
  return LoginByPassword.Params(
    LoginByPassword.PwdParams(uid, pwd, timestampSec, sig),
    base = authContext.createRussellRequest(false, androidContext)
  )
}
