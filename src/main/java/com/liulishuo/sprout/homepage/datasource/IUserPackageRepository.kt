/*
 * Suspending contract for the user's package and its buy-type code; only getRequiredPackage
 * returns non-null.
 */
package com.liulishuo.sprout.homepage.datasource

import com.liulishuo.sprout.UserPackageManager

interface IUserPackageRepository {

    suspend fun getPackage(forceRefresh: Boolean = false): UserPackageManager.UserPackage?

    suspend fun getRequiredPackage(forceRefresh: Boolean = false): UserPackageManager.UserPackage

    suspend fun getBuyType(): Int?

    suspend fun requestBuyType(): Int?
}
