/*
 * Holds two mutable, non-null strings, success and error, in a data class.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class ScanCodeModel(var success: String, var error: String) : SPKeepable
