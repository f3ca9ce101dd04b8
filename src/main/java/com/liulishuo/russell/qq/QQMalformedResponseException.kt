/*
 * Carries an unrecognised QQ response and shows it in its message.
 */
package com.liulishuo.russell.qq

data class QQMalformedResponseException(val resp: Any?) : Exception("QQ returned unrecognizable data $resp"), QQException
