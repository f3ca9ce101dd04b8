/*
 * Carries the code that BindMobileSession destructures into its BindFinal request.
 */
package com.liulishuo.russell

data class BindParams(val code: String)
