/*
 * A view model that, on initial load, runs two independent Orbit intents against the home data
 * source. One caches the launch url from the navigation data under LAUNCH_URL_KEY. The other
 * copies the study alarm setting into GlobalConstants and uses 2 when the setting cannot be
 * fetched. Neither one reduces state or posts side effects; results go only to shared global
 * stores.
 */
package com.liulishuo.sprout.homepage.main

import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.homepage.home.homeContent.HomeContentDataSource
import com.liulishuo.sprout.homepage.home.homeContent.HomeDataSource
import com.liulishuo.sprout.mvi.BaseViewModel
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.mvi.SideEffect
import com.liulishuo.sprout.mvi.SimpleCacheRepoRepository
import com.liulishuo.sprout.utils.SproutLog
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.intent

/**
 * The data source defaults to HomeContentDataSource, and any other HomeDataSource can be passed in
 * its place.
 */
class MainViewModel(private val dataSource: HomeDataSource = HomeContentDataSource()) :
    BaseViewModel(), ContainerHost<PageState, SideEffect> {
    companion object {
        private const val TAG = "MainViewModel"
        /**
         * Key under which the launch url is stored in SimpleCacheRepoRepository for readers
         * elsewhere.
         */
        const val LAUNCH_URL_KEY = "config_launch_url"
    }

    override fun loadInitialData() {
        requestNavigationData()
        requestNotificationConfigs()
    }

    fun requestNavigationData() {
        intent {
            val navigationData = dataSource.getHomePageNavigationData()
            // A null navigation result is skipped, so the cache keeps its previous value.
            navigationData?.let {
                SproutLog.d(TAG, "navigationData:${navigationData.launchUrl}")
                SimpleCacheRepoRepository.setCacheValue(LAUNCH_URL_KEY, navigationData.launchUrl)
            }
        }
    }

    private fun requestNotificationConfigs() {
        intent {
            try {
                val notification = dataSource.getStudyNotification()
                    ?: throw IllegalStateException("no notification configs")
                SproutLog.d(TAG, "notificationConfigs: ${notification.notifications.studyAlarm}")
                GlobalConstants.studyAlarmState = notification.notifications.studyAlarm
            } catch (e: Exception) {
                SproutLog.d(TAG, "loadNotificationConfigs error")
                // Any exception, including one raised for a null result, sets the alarm state to
                // 2.
                GlobalConstants.studyAlarmState = 2
            }

        }
    }
}
