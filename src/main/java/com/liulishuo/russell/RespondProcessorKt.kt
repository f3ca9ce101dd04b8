package com.liulishuo.russell

import android.content.Context

/*
 * The answers to the captcha challenges of a code request, as runnable requests: each Params knows
 * the step that sends it (see VerificationCodeStep1WithGeetest).
 */

/** Answers a GEETEST challenge with the captcha's result. */
fun AuthContext.respondProcessor(input: RespondGeetest, android: Context): RespondGeetest.Params =
    RespondGeetest.Params(
        input.session,
        createRussellRequest(input.isSignup, android),
        RespondGeetest.Params.Resp(input.mobile, input.resp.challenge, input.resp.validate, input.resp.seccode)
    )

/** Answers an ALI_VERIFY challenge with the captcha page's result. */
fun AuthContext.respondProcessor(input: RespondAliVerify, android: Context): RespondAliVerify.Params =
    RespondAliVerify.Params(
        input.session,
        createRussellRequest(input.isSignup, android),
        RespondAliVerify.Params.Resp(input.mobile, input.resp.captchaVerifyParam, input.resp.sceneId)
    )
