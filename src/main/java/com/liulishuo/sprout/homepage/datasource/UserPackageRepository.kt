/*
 * Adapts the user package manager for coroutine callers. Package loads are passed straight
 * through, while buy-type lookups turn a subscription into a suspending result by mapping the
 * package to a code from 2 to 5.
 */
package com.liulishuo.sprout.homepage.datasource

import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.utils.SproutLog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Buy type code derived from which of phonics and aix the package contains.
fun UserPackageManager.UserPackage.getBuyType(): Int {
    return when {
        // For example, phonics set with aix null gives 3, and both set gives 5.
        phonics == null && aix == null -> 2
        phonics != null && aix == null -> 3
        phonics == null && aix != null -> 4
        else -> 5
    }
}

object UserPackageRepository : IUserPackageRepository {

    private const val TAG = "UserPackageRepository"

    override suspend fun getPackage(forceRefresh: Boolean): UserPackageManager.UserPackage? {
        // Any Throwable from loading becomes null, while getRequiredPackage lets it propagate.
        return try {
            UserPackageManager.loadData(forceRefresh)
        } catch (e: Throwable) {
            null
        }
    }

    override suspend fun getRequiredPackage(forceRefresh: Boolean): UserPackageManager.UserPackage {
        return UserPackageManager.loadData(forceRefresh)
    }

    override suspend fun getBuyType(): Int? = suspendCoroutine {
        // This differs from requestBuyType only in passing false, and an error resumes with null.
        UserPackageManager.getData(false).subscribe({ userPackage ->
            it.resume(userPackage.getBuyType())
        }, { error ->
            SproutLog.d(TAG, "getBuyType error:$error")
            it.resume(null)
        })
    }

    override suspend fun requestBuyType(): Int? = suspendCoroutine {
        UserPackageManager.getData(true).subscribe({ userPackage ->
            it.resume(userPackage.getBuyType())
        }, { error ->
            SproutLog.d(TAG, "requestBuyType error:$error")
            it.resume(null)
        })
    }
}
