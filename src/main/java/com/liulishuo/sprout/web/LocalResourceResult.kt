/*
 * Status defaults to 0 and the result map to null, so it can be built with no arguments.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class LocalResourceResult(
        public val status: Int = 0,
        public val result: Map<String, String>? = null): SPKeepable
