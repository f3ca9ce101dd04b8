/*
 * Lists which courses a user has bought: none, only phonics, only AIX, or both.
 */
package com.liulishuo.sprout.flutter.utils

enum class CoursePurchaseState {
    NEW_USERS,
    ONLY_BUY_PHONICS,
    ONLY_BUY_AIX,
    BOTH_AIX_PHONICS,
}
