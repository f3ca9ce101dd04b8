/*
 * Immutable value holding the aixSdk string; it implements SPKeepable.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

data class AixEnvironment(val aixSdk: String) : SPKeepable {
}
