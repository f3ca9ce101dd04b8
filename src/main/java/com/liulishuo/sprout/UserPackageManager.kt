/*
 * Fetches the child user's package state from a GET endpoint and maps it into serializable data
 * classes for phonics, aix, an aix trial session and an extension course. UserPackageManager
 * supplies request() to BaseSingleRequest, and requestObservable wraps that same Single.
 * UserPackage derives a user type and an aix type from which nested packages are present and
 * whether they used to be yearly; its expiry checks treat a missing package as expired.
 */
package com.liulishuo.sprout

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import com.liulishuo.sprout.utils.BaseSingleRequest
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.serialization.Serializable
import retrofit2.http.GET

object UserPackageManager : BaseSingleRequest<UserPackageManager.UserPackage>() {
    @Serializable
    data class Phonics(
        val expired: Boolean,
        val expiresAt: Long,
        val packageLevel: Int,
        val usedToBeYearlyPackage: Boolean,
    ) : SPKeepable

    @Serializable
    data class Aix(
        val paidServiceRestDurationSec: Int?,
        val voucherValidRestCnt: Int?,
        val voucherTotalRestCnt: Int?,
        val latestPackageStartAtSec: Int?,
        val packageLevel: Int,
        val usedToBeYearlyPackage: Boolean,
        val hasVoucherBookkeepingRecord: Boolean,
    ) : SPKeepable {
        /**
         * A null duration counts as 0, so both null and 0 give expired.
         */
        fun isExpired(): Boolean = (paidServiceRestDurationSec ?: 0) <= 0
    }

    @Serializable
    data class AixTrialSession(
        val paidServiceRestDurationSec: Long,
        val packageLevel: Int,
    ) : StrictKeeppable {
        fun isExpired(): Boolean = paidServiceRestDurationSec <= 0
    }

    @Serializable
    data class Extension(
        val paidServiceRestDurationSec: Long,
    ) : StrictKeeppable {
        fun isValid(): Boolean = paidServiceRestDurationSec > 0
    }

    @Serializable
    data class UserPackage(
        val phonics: Phonics?,
        val aix: Aix?,
        val aixTrialSession: AixTrialSession?,
        val extensionCourse: Extension?,
        val packageLevel: Int,
    ) : SPKeepable {
        val userType: UserType
            get() = when {
                // Order matters: the yearly flags are checked before trial and presence, so a
                // yearly aix plus a trial session gives Aix, not AixTrial.
                aixUsedToBeYearlyPackage && phonicsUsedToBeYearlyPackage -> UserType.AixAndPhonics
                aixUsedToBeYearlyPackage -> UserType.Aix
                phonicsUsedToBeYearlyPackage -> UserType.Phonics
                aixTrialSession != null -> UserType.AixTrial
                // Reached only when neither package was ever yearly and no trial exists; if either
                // package is present, the result is AixOrPhonics.
                phonics == null && aix == null -> UserType.Free
                else -> UserType.AixOrPhonics
            }

        fun phonicsExpired(): Boolean {
            // Missing phonics counts as expired.
            return phonics?.expired ?: true
        }

        fun aixExpired(): Boolean {
            return (aix?.paidServiceRestDurationSec ?: 0) <= 0
        }

        fun aixTrialExpired(): Boolean {
            return (aixTrialSession?.paidServiceRestDurationSec ?: 0L) <= 0
        }

        private val aixUsedToBeYearlyPackage
            get() = aix != null && aix.usedToBeYearlyPackage

        private val phonicsUsedToBeYearlyPackage
            get() = phonics != null && phonics.usedToBeYearlyPackage

        val aixType: AixType
            get() = when {
                aix != null && aix.usedToBeYearlyPackage -> AixType.Aix
                aixTrialSession != null -> AixType.TrialAix
                // Because the trial check comes first, a non-yearly aix that also has a trial
                // session yields TrialAix rather than OldAix.
                aix != null && !aix.usedToBeYearlyPackage -> AixType.OldAix
                else -> AixType.NotExistAix
            }
    }

    private interface PackageApi {
        @GET("/users/child/package")
        fun getUserPackage(): Single<UserPackage>
    }

    public override fun request(): Single<UserPackage> {
        // Builds the service proxy again on every call.
        return Api.createService(PackageApi::class.java).getUserPackage()
    }

    fun requestObservable(): Observable<UserPackage> {
        return request().toObservable()
    }
}
