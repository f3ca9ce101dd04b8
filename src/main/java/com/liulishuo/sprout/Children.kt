/*
 * Stores one child's profile as a mutable, Java-serializable data class; schoolAge and foundation
 * default to 0, avatar to null.
 */
package com.liulishuo.sprout

import java.io.Serializable

data class Children(var nick: String,
                    var gender: String,
                    var birthday: String,
                    var basis: Int,
                    var nickReviewState: Int,
                    var schoolAge: Int = 0,
                    var foundation: Int = 0,
                    var avatar: String? = null
):SPKeepable, Serializable {
    /**
     * The comparison is exact and case-sensitive, so "Male" returns false.
     */
    fun isMale(): Boolean = "male" == gender
}
