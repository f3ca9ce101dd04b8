/*
 * Data object carrying the version string returned to script callers.
 */
package com.liulishuo.sprout.game

import com.liulishuo.sprout.SPKeepable

data class JsbVersion(val version: String) : SPKeepable
