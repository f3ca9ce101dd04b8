package com.liulishuo.russell

/**
 * Which app a request speaks for; sent with every request as appId.
 */
enum class AppIdKind {
    SPROUT
}
