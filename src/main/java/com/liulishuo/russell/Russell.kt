/*
 * Holds the shared constants of the auth client: API paths under one versioned prefix, the flow
 * and challenge names as strings, real-name states, and numeric error codes grouped into nested
 * objects. Request code reads these instead of repeating literals; for example, SetPassword
 * appends Api.setPassword to its base URL.
 */
package com.liulishuo.russell

object Russell {

    internal object Api {
        /**
         * Each path is this prefix plus the given segment, so "user/real_name" becomes
         * "/api/v2/user/real_name"; it holds no host, so callers prepend their base URL.
         */
        private fun apiPath(path: String) = "/api/v2/$path"

        val initiateAuth = apiPath("initiate_auth")
        val respondToAuthChallenge = apiPath("respond_to_auth_challenge")
        val bindMobile = apiPath("bind_mobile")
        val bindEmail = apiPath("bind_email")
        val bindAccount = apiPath("bind_account")
        val setPassword = apiPath("set_password")
        val userRealName = apiPath("user/real_name")
        val user = apiPath("user")
        val signOut = apiPath("sign_out")
        val unbindAccount = apiPath("unbind_account")
    }

    /**
     * Some AuthFlow and Challenge constants use the same literal, such as "BIND_MOBILE" and
     * "SMS_CODE". Equality on the string alone therefore cannot tell which object a value came
     * from.
     */
    object AuthFlow {
        const val bindMobile = "BIND_MOBILE"
        const val bindEmail = "BIND_EMAIL"
        const val smsCode = "SMS_CODE"
        const val oauthAuthCode = "OAUTH_AUTH_CODE"
        const val oauthImplicit = "OAUTH_IMPLICIT"
        const val loginByPwd = "LOGIN_BY_PWD"
        const val loginByCode = "LOGIN_BY_CODE"
        const val resetPwd = "RESET_PWD"
        const val refreshToken = "REFRESH_TOKEN"
    }

    object Challenge {
        const val bindMobile = "BIND_MOBILE"
        const val setPassword = "SET_PASSWORD"
        const val smsCode = "SMS_CODE"
        const val verifyCode = "VERIFY_CODE"
        const val geetest = "GEETEST"
        const val aliVerify = "ALI_VERIFY"
        const val createAccount = "CREATE_ACCOUNT"
        const val verifyMobile = "VERIFY_MOBILE"
        const val onetapVerifyMobile = "ONETAP_VERIFY_MOBILE"
        const val bindConfirm = "BIND_CONFIRM"
    }

    object RealNameStatus {
        const val bound = "BOUND"
        const val free = "FREE"
    }

    /**
     * Each name repeats its own number. The nested objects only group codes, so code is referenced
     * by its group path, for example ErrorCode.SmsCode.code1003.
     */
    object ErrorCode {
        const val code3 = 3
        const val code14 = 14
        const val code16 = 16
        const val code1001 = 1001
        const val code1002 = 1002
        const val code1004 = 1004

        object SmsCode {
            const val code1003 = 1003
            const val code1005 = 1005
            const val code1010 = 1010
            const val code1011 = 1011
            const val code1012 = 1012
            const val code1102 = 1102
        }

        object Password {
            const val code1104 = 1104
            const val code1014 = 1014
            const val code1009 = 1009
            const val code1018 = 1018
            const val code1019 = 1019
        }

        object RealName {
            const val code1202 = 1202
            const val code1203 = 1203
            const val code1204 = 1204
        }
    }
}
