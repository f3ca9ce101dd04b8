package com.liulishuo.sprout.utils

/**
 * A phone number as the account shows it once bound, with the middle hidden: "13812345678"
 * becomes "138****5678". Numbers of other lengths keep their first three and last four digits.
 */
fun formatMobile(phone: String): String {
    val digits = phone.trim()
    if (digits.length <= 7) return digits
    return digits.take(3) + "*".repeat(digits.length - 7) + digits.takeLast(4)
}
