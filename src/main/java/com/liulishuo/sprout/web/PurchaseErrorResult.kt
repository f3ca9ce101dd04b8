/*
 * Holds the result of a failed payment as a code and a message.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * 付费返回的结果实体
 */

data class PurchaseErrorResult(var code:Int,var message:String) : SPKeepable {

    /**
     * Codes 103 to 105 mark the failure reasons.
     */
    companion object {
        //未安装微信，不支持微信支付
        const val CODE_NOT_INSTALL_WECHAT = 103
        //取消
        const val CODE_CANCEL = 104
        //其它异常
        const val CODE_OTHER = 105
    }

}
