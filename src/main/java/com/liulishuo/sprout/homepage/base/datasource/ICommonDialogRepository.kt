/*
 * Suspending contract for fetching a tab's pop-up model, wrapped with its identifiers, or null.
 */
package com.liulishuo.sprout.homepage.base.datasource

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel

interface ICommonDialogRepository {

    suspend fun getCommonDialogData(tab: MainTab): DMPManager.WrapIdentifier<UniversalPopModel>?
}
