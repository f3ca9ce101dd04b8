package com.liulishuo.sprout.utils

/**
 * The web page that boots the AIX trial: the course tab opens it for a trial user whose session
 * is missing or has run out. Read from the app config like the other sprout-hybrid routes.
 */
fun SproutAppConfig.Route.getAixTrialBootUrl(): String {
    return SproutAppConfig.getConfigString("sprout-hybrid.aixTrialBoot")
}
