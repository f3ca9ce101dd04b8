/*
 * Supplies the parent center's data as RxJava Observables, drawing from three HTTP services and
 * the DMP resource manager. Most methods hand back a service call as is; the grid and banner
 * methods wrap DMPManager's callback in Observable.create. Those two read the first content item
 * of the first returned resource and parse its JSON. A missing or empty list becomes an empty
 * value. A parse failure or absent content also yields an empty value rather than an error, so
 * only a DMP error callback reaches the subscriber's onError.
 */
package com.liulishuo.sprout.parentcenter.contract

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.User
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.dmp.DMPManager.WrapIdentifier
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.parentcenter.CurrentPhonicsLevel
import com.liulishuo.sprout.parentcenter.EarliestAixOrder
import com.liulishuo.sprout.parentcenter.LearnReport
import com.liulishuo.sprout.parentcenter.PatriarchApi
import com.liulishuo.sprout.speakpen.SpeakPenApi
import com.liulishuo.sprout.speakpen.SpeakPenStateModel
import com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel.CurrentLevel
import com.liulishuo.sprout.view.bannerview.model.BannerData
import com.liulishuo.sprout.view.bannerview.model.BannerModel
import io.reactivex.Observable

/**
 * Every dependency has a default, so the class can be built with no arguments. Two PatriarchApi
 * instances come from different factories, and only observeEarliestAixOrder uses the one built by
 * createServiceForUrl.
 */
internal class PatriarchDataSource(
    private val dmpManager: DMPManager = DMPManager,
    private val patriarchApi: PatriarchApi = Api.createNormalService(PatriarchApi::class.java),
    private val patriarchCommercialApi: PatriarchApi = Api.createServiceForUrl(PatriarchApi::class.java),
    private val speakPenApi: SpeakPenApi = Api.createServiceForUrl(SpeakPenApi::class.java)
) : ParentCenterContract.DataSource {

    // DMP resource ids of the banner and the grid entries on the main page
    private val bannerPageId = 10094
    private val gridPageId = 10093

    /**
     * Sent with both the grid and the banner resource id, so both requests name the same page.
     */
    private val pageName = "MainPage"

    override fun observeLearnReport(): Observable<LearnReport> {
        return patriarchApi.getWeeklyReport()
    }

    override fun observeGridList(): Observable<WrapIdentifier<List<GridContent>>> {
        // The DMP request starts only when something subscribes, and each new subscription starts
        // its own request.
        return Observable.create<WrapIdentifier<List<GridContent>>> { emitter ->
            dmpManager.getRemoteResource(listOf(gridPageId),
                pageName,
                callback = object : DMPDataCallback {
                    override fun onSuccess(
                        data: DMPManager.DMPResourceData?,
                        successResult: SuccessResult
                    ) {
                        try {
                            // A null data value or an empty resource or contents list throws here
                            // and is caught below.
                            val content =
                                data!![0].contents[0]
                            val patriarchGridData =
                                JsonHelper.fromJson<PatriarchGridData>(
                                    content.resourceContent,
                                    PatriarchGridData::class.java
                                )
                            // A null parse result and a null or empty grids list both take the
                            // else branch, which still passes on the content's identifiers.
                            if (patriarchGridData?.grids != null && patriarchGridData.grids.isNotEmpty()) {
                                emitter.onNext(
                                    WrapIdentifier(patriarchGridData.grids, content.identifiers)
                                )
                            } else {
                                emitter.onNext(
                                    WrapIdentifier(arrayListOf(), content.identifiers)
                                )
                            }
                        } catch (e: Exception) {
                            // Covers parse failures and missing content: subscribers get an empty
                            // grid with null identifiers instead of an error.
                            emitter.onNext(WrapIdentifier(arrayListOf(), null))
                        }
                    }

                    override fun onError(errorResult: ErrorResult) {
                        // The DMP error message is wrapped in a plain Exception, the only way this
                        // stream terminates with an error.
                        emitter.onError(Exception(errorResult.msg))
                    }
                }
            )
        }
    }

    override fun observeBannerModel(): Observable<BannerModel> {
        return Observable.create<BannerModel> { emitter ->
            dmpManager.getRemoteResource(listOf(bannerPageId),
                pageName,
                callback = object : DMPDataCallback {
                    override fun onSuccess(
                        data: DMPManager.DMPResourceData?,
                        successResult: SuccessResult
                    ) {
                        try {
                            val content = data!![0].contents[0]
                            val responseContent = content.resourceContent
                            // The model is built from the raw content item first, and its
                            // bannerData is then replaced by one of the two branches below.
                            val bannerModel = BannerModel(
                                data[0].contents[0]
                            )
                            val patriarchBannerData =
                                JsonHelper.fromJson<BannerData>(responseContent, BannerData::class.java)
                            if (patriarchBannerData?.carousels != null
                                && patriarchBannerData.carousels.isNotEmpty()
                            ) {
                                bannerModel.bannerData = BannerData(patriarchBannerData.carousels)
                                emitter.onNext(bannerModel)
                            } else {
                                bannerModel.bannerData = BannerData(arrayListOf())
                                emitter.onNext(bannerModel)
                            }
                        } catch (e: Exception) {
                            // Any failure above yields a default BannerModel with no content or
                            // bannerData set, not an error.
                            emitter.onNext(BannerModel())
                        }
                    }

                    override fun onError(errorResult: ErrorResult) {
                        emitter.onError(Exception(errorResult.msg))
                    }
                }
            )
        }
    }

    override fun observeUser(): Observable<User> {
        return patriarchApi.getUser()
    }

    override fun observeCurrentLevel(): Observable<CurrentLevel> {
        return patriarchApi.getAixCurrentLevel()
    }

    override fun observeCurrentPhonicsLevel(): Observable<CurrentPhonicsLevel> {
        return patriarchApi.getPhonicsCurrentLevel()
    }

    override fun observeSpeakPenState(): Observable<SpeakPenStateModel> {
        return speakPenApi.getSpeakPenState()
    }

    override fun observeEarliestAixOrder(): Observable<EarliestAixOrder> {
        return patriarchCommercialApi.getEarliestAixOrder()
    }
}
