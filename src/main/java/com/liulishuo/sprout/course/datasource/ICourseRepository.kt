/*
 * Suspend contract for reading course expiry state, the reminder, coin amount, and setting hall
 * visibility.
 */
package com.liulishuo.sprout.course.datasource

interface ICourseRepository {
    suspend fun getExpireRemind(): ExpireRemind

    suspend fun isExpired(): Boolean

    suspend fun isNearExpired(): Boolean

    suspend fun setHallShowState(show: Boolean)

    suspend fun getCoinAmount(): CoinAmount?
}
