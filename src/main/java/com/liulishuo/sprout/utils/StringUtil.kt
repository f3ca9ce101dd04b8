package com.liulishuo.sprout.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** Turns amounts kept in the smallest unit (prices in cents) into the text shown and sent. */
object StringUtil {

    /**
     * [dividend] / [divisor] without trailing zeros, rounded to two decimals: 9900 / 100 gives
     * "99", 9950 / 100 gives "99.5".
     */
    @JvmStatic
    fun divide(dividend: Int, divisor: Int): String =
        BigDecimal(dividend)
            .divide(BigDecimal(divisor), 2, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
}
