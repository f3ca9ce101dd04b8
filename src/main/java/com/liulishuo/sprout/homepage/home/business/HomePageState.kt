/*
 * Models the home page as one of four states: not set up, loading, loaded with its models, or
 * failed with a reason; being sealed, a when over it can cover every case.
 */
package com.liulishuo.sprout.homepage.home.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.mvi.PageState
import kotlinx.serialization.Serializable

sealed class HomePageState : PageState() {
  object Uninitialized : HomePageState()

  object Loading : HomePageState()

  /**
   * Only this state carries data and is serializable; banner auto-scroll defaults to on.
   */
  @Serializable
  data class Success(
    val homePageModels: List<HomeBaseModel>,
    val enableBannerAutoScroll: Boolean = true,
    val cardDmpModel: DMPManager.WrapIdentifier<List<HomeBaseModel>>? = null,
    /**
     * 是否正在load more
     */
    val isLoading: Boolean = false,
  ) : HomePageState()

  data class Failed(val reason: String) : HomePageState()
}
