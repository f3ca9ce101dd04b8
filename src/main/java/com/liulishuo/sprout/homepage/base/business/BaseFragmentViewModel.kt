/*
 * Runs a main tab's common pop-up dialog flow through Orbit intents, emitting only side effects
 * and never changing page state. On page load, the discover and parent-center tabs fetch dialog
 * data from the repository and post a show-dialog effect when data exists. The view then reports
 * the dialog's display and its click through the two handlers, which post analytics events and, on
 * click, router navigation.
 */
package com.liulishuo.sprout.homepage.base.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.base.datasource.CommonDialogRepository
import com.liulishuo.sprout.homepage.base.datasource.ICommonDialogRepository
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.mvi.BaseViewModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.mvi.SideEffect
import com.liulishuo.sprout.sensorsdata.event.SensorsDevaEvent
import org.orbitmvi.orbit.ContainerHost
import org.orbitmvi.orbit.syntax.simple.intent
import org.orbitmvi.orbit.syntax.simple.postSideEffect

/**
 * Main Tab页的ViewModel基类
 */
open class BaseFragmentViewModel(
    private val mainTab: MainTab,
    private val commonDialogRepository: ICommonDialogRepository = CommonDialogRepository,
) : BaseViewModel(), ContainerHost<PageState, SideEffect> {

    override fun loadPageData() {
        intent {
            // Any other tab skips the repository call entirely, so no dialog effect is ever posted
            // for it.
            if (mainTab == MainTab.DISCOVER_TAB || mainTab == MainTab.PARENT_CENTER) {
                val wrapIdentifierUniversalPopModel =
                    commonDialogRepository.getCommonDialogData(mainTab)
                //发送显示通用弹窗事件
                if (wrapIdentifierUniversalPopModel != null) {
                    postSideEffect(
                        MainBaseSideEffect.NavigateToShowCommonDialog(
                            wrapIdentifierUniversalPopModel
                        )
                    )
                }
            }
        }
    }

    /**
     * 通用弹窗点击事件
     */
    fun onGoForBuyCourseClick(wrapIdentifier: DMPManager.WrapIdentifier<UniversalPopModel>) {
        intent {
            // The tracking event is posted before navigation, so the click is recorded even when
            // targetUrl is null and no navigation follows; it uses the same position string as the
            // display event.
            postSideEffect(
                CommonSideEffect.Track.SensorDeva(
                    SensorsDevaEvent("DivaEntranceClick")
                        .setIdentifiers(wrapIdentifier.identifiers)
                        .setPosition("10133")
                        .setUri(wrapIdentifier.data?.targetUrl)
                )
            )
            wrapIdentifier.data?.targetUrl?.let {
                postSideEffect(CommonSideEffect.NavigateToPageRouter(it))
            }
        }
    }

    /**
     * 通用弹窗显示事件
     */
    fun onCommonDialogShow(wrapIdentifier: DMPManager.WrapIdentifier<UniversalPopModel>) {
        // Posts only a tracking event; the uri is null when the dialog carries no data.
        intent {
            //sensorsDeva上报
            postSideEffect(
                CommonSideEffect.Track.SensorDeva(
                    SensorsDevaEvent("DivaEntrancePageView")
                        .setIdentifiers(wrapIdentifier.identifiers)
                        .setPosition("10133")
                        .setUri(wrapIdentifier.data?.targetUrl)
                )
            )
        }
    }
}
