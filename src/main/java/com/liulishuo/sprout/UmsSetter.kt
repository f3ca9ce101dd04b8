/*
 * Declares one call that hands a user id to its implementer.
 */
package com.liulishuo.sprout

interface UmsSetter {
    fun setUserId(userId: String)
}
