// Stand-in for the maker's payment library (wechatpay.WechatPayInfoImpl): no registry serves it.
// Written from the app's calls.
package com.liulishuo.lingopay.library.wechatpay

/**
 * The order for a WeChat payment, as the app's server signs it.
 */
class WechatPayInfoImpl {
    var appid: String? = null
    var partnerid: String? = null
    var prepayid: String? = null
    var packageValue: String? = null
    var noncestr: String? = null
    var timestamp: String? = null
    var sign: String? = null
}
