package com.liulishuo.sprout.utils

/**
 * Whether the carrier one-tap SDK is left uninitialised: it is when the app talks to a local
 * backend (APP_ENVIRONMENT names a base URL), where no carrier gateway can answer. One-tap login
 * then fails over to the phone and WeChat logins.
 */
fun shouldSkipOneLogin(): Boolean = Config.currentEnvironment == Config.ENV_LOCAL

/**
 * Whether this is a preview build, which shows the login screen without restoring a session. The
 * build here has no preview variant (BUILD_VARIANT is "open", "close" or "undefine"), so only a
 * variant named "preview" would count.
 */
fun isPreviewBuild(): Boolean = Config.BUILD_VARIANT == "preview"
