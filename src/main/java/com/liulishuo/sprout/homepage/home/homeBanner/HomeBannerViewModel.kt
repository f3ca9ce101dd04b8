/*
 * Loads the home banner list for an enrolment role and publishes it as LiveData, with the request
 * gated by an A/B experiment. loadBannersWithAbTest registers one callback per group with the A/B
 * client. The origin callback records its group in abType and posts loadBanners to the main
 * thread, while the v2 callback only records its group. loadBanners fetches rows on the io
 * scheduler, maps them to BannerContent on the ui scheduler and sets banners. bannerResourceData
 * is only stored and returned; the loading path never reads it.
 */
package com.liulishuo.sprout.homepage.home.homeBanner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.abtest.abtestbase.OnABChoiceCallBack
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import io.reactivex.disposables.Disposable
import rx.android.schedulers.AndroidSchedulers

class HomeBannerViewModel : BaseViewModel() {
    private var bannerResourceData: DMPManager.DMPResourceData? = null

    fun setBannerResourceData(resourceData: DMPManager.DMPResourceData?) {
        this.bannerResourceData = resourceData
    }

    fun getBannerResourceData(): DMPManager.DMPResourceData? {
        return bannerResourceData
    }

    private val banners: MutableLiveData<List<BannerContent>> = MutableLiveData()


    // 空表示不符合实验条件
    private var abType = ""

    fun getAbType(): String {
        return abType
    }

    fun setAbType(type: String) {
        abType = type
    }

    private val pageId = 10072
    private val pageName = "MainPage"
    private val originGroup = "origin"

    fun getOriginGroup(): String {
        return originGroup
    }

    private val v2Group = "v2"

    fun getV2Group(): String {
        return v2Group
    }

    private val experimentName = "home_banner_20200331"

    fun getBanners(): LiveData<List<BannerContent>> {
        return banners
    }

    private fun loadBanners(roleDimension: Int) {
        // A new list is built on each call, so each successful response replaces what getBanners
        // observers see instead of adding to it, and an empty rows list publishes an empty list.
        var bannerList: ArrayList<BannerContent> = ArrayList()
        val disposable: Disposable = Api.createService(HomeBannerApi::class.java)
            .getHomeBanner(roleDimension = roleDimension)
            .subscribeOn(
                AppSchedulerProvider().io()
            )
            .observeOn(
                AppSchedulerProvider().ui()
            )
            .subscribe({ result ->
                result.rows.forEach {
                    // Each row keeps its picture, large picture, jump URL and priority; the two
                    // zeros and the empty string are the same for every row.
                    val data = BannerContent(
                        it.pictureURL,
                        it.largePictureURL,
                        0,
                        0,
                        it.jumpURL,
                        "",
                        it.priority
                    )
                    bannerList.add(data)
                }
                // This runs on the ui scheduler chosen by observeOn; a failed request only logs
                // and leaves the previous value untouched.
                banners.value = bannerList
                SproutLog.d(TAG, "requestYYBannerData $result")
            }, { error ->
                SproutLog.d(TAG, "requestYYBannerData error")
            })
        // The subscription goes to BaseViewModel through addDisposable instead of being kept in a
        // field here.
        addDisposable(disposable)
    }

    fun loadBannersWithAbTest(roleDimension: Int) {
        // Only the origin callback's resolveValue reaches loadBanners, so this method requests
        // banners only when the origin group resolves.
        UserExtra.abTestClient
            .create(
                experimentName,
                originGroup,
                arrayOf(
                    object : OnABChoiceCallBack(originGroup) {
                        override fun resolveValue() {
                            onChoice()
                        }

                        private fun onChoice() {
                            abType = getOriginGroup()
                            SproutLog.d(TAG, "onChoice = ${getName()}")
                            // The request is started through a main-thread worker, so loadBanners
                            // runs there whatever thread calls resolveValue, with roleDimension
                            // captured from the outer call.
                            AndroidSchedulers.mainThread().createWorker()
                                .schedule {
                                    loadBanners(roleDimension)
                                }
                        }
                    },
                    object : OnABChoiceCallBack(v2Group) {
                        override fun resolveValue() {
                            onChoice()
                        }

                        // The v2 group records abType only, and no banner request is made, so
                        // getBanners gets no value from this path.
                        private fun onChoice() {
                            abType = getV2Group()
                            SproutLog.d(TAG, "onChoice = ${getName()}")
                        }
                    }
                ),
                true
            ).doIt()
    }


    private val TAG = "HomeBannerViewModel"
}
