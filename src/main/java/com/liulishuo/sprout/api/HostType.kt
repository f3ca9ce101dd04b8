package com.liulishuo.sprout.api

/**
 * The backends a web page or a Flutter page may send a request to through [NetWork.request]. The
 * Flutter bridge takes the constant's name as sent ("normal", "bff", …); the web bridge maps its
 * own names onto them. [Custom] carries a base URL of the caller's choice in [hostUrl].
 */
enum class HostType {
    normal,
    hybrid,
    abTest,
    pay,
    joinCodes,
    publicCloud,
    commercial,
    userAccount,
    bff,
    submarine,
    sproutStatic,
    Custom;

    /** The base URL of a [Custom] request; unused by the other constants. */
    var hostUrl: String = ""
}
