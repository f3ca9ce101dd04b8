package com.liulishuo.russell.network

/**
 * An error the login server reported: its error [code] (numeric codes are listed in
 * [com.liulishuo.russell.Russell.ErrorCode]) and the message meant for the user.
 */
class RussellException(val code: String, val msg: String?) : Exception("Russell error $code: $msg")
