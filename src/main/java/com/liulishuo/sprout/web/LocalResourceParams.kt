/*
 * Immutable holder of a success string, an assets flag, optional search paths and a required list
 * of resource names.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

data class LocalResourceParams(
        public val success: String,
        public val fromAssets: Boolean,
        public val searchPath: List<String>?,
        public val resourceNames: List<String>
): SPKeepable
