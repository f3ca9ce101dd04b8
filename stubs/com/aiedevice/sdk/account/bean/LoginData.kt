// Stand-in for the aiedevice SDK's LoginData: the vendor SDK is not served by any registry.
package com.aiedevice.sdk.account.bean

/** A device-cloud login as parsed from the reply's JSON: the user id and its token. */
class LoginData {
    var userId: String = ""
    var token: String = ""
}
