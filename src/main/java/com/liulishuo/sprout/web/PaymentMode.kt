package com.liulishuo.sprout.web

/**
 * Codes do not follow declaration order, so match on value, never on ordinal.
 */
enum class PaymentMode(var value: String) {
    UNKNOWN("0"),       //未知
    WECHAT("1"),        //微信支付
    ALIPAY("2"),        //支付宝
    BANK("3"),          //银行卡
    APPLE_STORE("7"),   //继承苹果商店
    Q_PAY("8"),         //Q币支付
    THIRD_PAY("15"),    //第三方支付
    HUAWEIPAY("9"),     //华为应用内支付
    WECHATWEB("13"),    //微信 web 支付
}
