package com.liulishuo.sprout.trailsession

/**
 * Every member is a suspend function, so callers must run inside a coroutine.
 */
interface TrailSessionRepository {
    suspend fun loadTrailSession(): TrailSession

    suspend fun clearTrailSession()

    suspend fun refreshTrailSession()

    suspend fun fetchSessionId(): String?

    suspend fun markStudyReportRead(id: String)
}
