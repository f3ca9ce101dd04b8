/*
 * Contract for loading the home dialog, study notification and navigation data as suspend calls,
 * each returning a nullable result; HomeContentDataSource implements it.
 */
package com.liulishuo.sprout.homepage.home.homeContent

import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.homepage.home.model.HomePageNavigationModel

interface HomeDataSource {

    suspend fun getHomeDialogData(): HomePopupUtils.DMPPopupData?

    suspend fun getStudyNotification(): CommonApi.StudyNotification?

    suspend fun getHomePageNavigationData(): HomePageNavigationModel?
}
