/*
 * Declares suspend operations to load a trail session, clear its red dots, and fetch or mark study
 * reports.
 */
package com.liulishuo.sprout.trailsession

interface TrailSessionRepository {
    suspend fun loadTrailSession(): TrailSession

    suspend fun clearPlanRedDot()

    suspend fun clearWarmUpRedDot()

    suspend fun fetchLastStudyId(): String?

    suspend fun markStudyReportRead(id: String)
}
