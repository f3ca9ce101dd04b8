package com.liulishuo.sprout.course.datasource

import com.liulishuo.sprout.jsonparse.StrictKeeppable

/**
 * Example: coin 12345 gives 12345 / 1000 = 12, then 12 / 10.0 = "1.2w"; the integer step truncates
 * instead of rounding.
 */
data class CoinAmount(
        val coin: Int,
        val limitCoin: Int,
): StrictKeeppable {

    // Display text: plain number below 10000, otherwise in units of ten thousand ("w")
    val coinText: String
    get() = if (coin < 10000) coin.toString()
    else "${coin / 1000 / 10.0f}w"
}
