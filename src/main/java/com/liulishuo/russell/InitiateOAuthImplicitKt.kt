/*
 * Builds the request params for the implicit OAuth step. The input's fields are signed with the
 * current time and the pool id, then paired with a base RussellRequest from the auth context. It
 * also turns a provider-less input into a full InitiateOAuthImplicit.
 */
package com.liulishuo.russell

import android.content.Context

import com.liulishuo.russell.internal.digest

internal fun createParams(
    ctx: AuthContext,
    input: InitiateOAuthImplicit,
    context: Context
): InitiateOAuthImplicit.Params =
    input.toParams(ctx, context)

private fun createSignedParams(
    ctx: AuthContext,
    provider: String,
    appId: String,
    accessToken: String,
    uid: String
): InitiateOAuthImplicit.Params.OAuthImplicitParams {
  // Seconds since the epoch, truncated to Int; this same value goes into both the signature and
  // timestampSec.
  val timestampSec = (System.currentTimeMillis() / 1000).toInt()
  // Chained digest: digest(accessToken + digest(poolId + timestamp))
  val signature = listOf(accessToken, ctx.poolId, timestampSec.toString(10))
      .reduceRight { item, acc -> (item + acc).digest }
  return InitiateOAuthImplicit.Params.OAuthImplicitParams(
      provider,
      appId,
      accessToken,
      uid,
      signature,
      timestampSec
  )
}

private fun InitiateOAuthImplicit.toParams(
    ctx: AuthContext,
    context: Context
): InitiateOAuthImplicit.Params =
    InitiateOAuthImplicit.Params(
        createSignedParams(ctx, provider, appId, accessToken, uid),
        ctx.createRussellRequest(isSignup, context)
    )

/**
 * Copies every field and adds the given provider.
 */
fun InitiateOAuthImplicitWithoutProvider.withProvider(provider: String): InitiateOAuthImplicit =
    InitiateOAuthImplicit(
        provider,
        appId,
        accessToken,
        uid,
        isSignup
    )
