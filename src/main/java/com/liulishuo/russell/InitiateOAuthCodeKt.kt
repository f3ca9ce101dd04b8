/*
 * Turns OAuth code inputs into signed request params. The initiate path and the bind path both
 * call buildOAuthCodeParams, which stamps the current time in seconds and signs the code. Each
 * then combines that result with a base request built by createRussellRequest from isSignup and
 * the Android context.
 */
package com.liulishuo.russell

import com.liulishuo.russell.internal.digest

/**
 * Copies appId, code and isSignup unchanged and adds only the given provider.
 */
fun InitiateOAuthCodeWithoutProvider.withProvider(provider: String) =
    InitiateOAuthCode(provider, appId, code, isSignup)

private fun InitiateOAuthCode.buildInitiateParams(
    context: AuthContext,
    androidContext: android.content.Context
) =
    InitiateOAuthCode.Params(
        oauthCodeParams = buildOAuthCodeParams(context, provider, appId, code),
        base = context.createRussellRequest(isSignup, androidContext)
    )

fun InitiateOAuthCode.toInitiateParams(
    context: AuthContext,
    androidContext: android.content.Context
) =
    buildInitiateParams(context, androidContext)

/**
 * Bind reuses the OAuthCodeParams type defined under InitiateOAuthCode and adds the caller's
 * token.
 */
private fun BindOAuthCode.buildBindParams(
    context: AuthContext,
    androidContext: android.content.Context
) =
    BindOAuthCode.Params(
        oauthCodeParams = buildOAuthCodeParams(context, provider, appId, code),
        token = token,
        base = context.createRussellRequest(isSignup, androidContext)
    )

fun BindOAuthCode.toBindParams(
    context: AuthContext,
    androidContext: android.content.Context
) =
    buildBindParams(context, androidContext)

private fun buildOAuthCodeParams(
    context: AuthContext,
    provider: String,
    appId: String,
    code: String
): InitiateOAuthCode.Params.OAuthCodeParams {
    // The current time in milliseconds is divided down to whole seconds and then narrowed to Int.
    val timestampSec = (System.currentTimeMillis() / 1000).toInt()
    // For code "a", pool id "b" and timestamp 5, sig is digest("a" + digest("b" + "5")). The same
    // timestampSec is stored in its own field, so the signature and the timestamp always match.
    return InitiateOAuthCode.Params.OAuthCodeParams(
        provider = provider,
        appId = appId,
        code = code,
        // Folds code, pool id and timestamp from the right, digesting each concatenation.
        sig = listOf(
            code,
            context.poolId,
            timestampSec.toString(10)
        ).reduceRight { s1, s2 ->
            (s1 + s2).digest
        },
        timestampSec = timestampSec
    )
}
