package com.liulishuo.russell

/**
 * 设置密码接口的参数
 */
data class SetPasswordParams(val token: String, val password: String)
