// Stand-in for the maker's payment library (alipay.AliPayInfoImpl): no registry serves it.
// Written from the app's calls.
package com.liulishuo.lingopay.library.alipay

/**
 * The order for an Alipay payment: the signed order string from the app's server.
 */
class AliPayInfoImpl {
    var signedParams: String? = null
}
