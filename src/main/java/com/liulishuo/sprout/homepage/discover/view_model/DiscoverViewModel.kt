/*
 * Builds the discover page feed from remote sections and publishes it through LiveData. loadBanner
 * fetches the banner resource through DMPManager on a main-thread worker, publishes it, and calls
 * getDiscoverData from both its success and error callbacks. getDiscoverData starts every section
 * request before awaiting any of them. It then picks a section order from the remote order, the
 * saved order or a fixed default, and flattens each non-empty section into a title bar plus its
 * items. discoverState moves from Loading to Success or Failed, and getDailyReaderRecommend later
 * swaps only the daily reader section inside the already published list.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.discover.api.DiscoverApi
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.bannerview.model.BannerData
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import rx.android.schedulers.AndroidSchedulers

class DiscoverViewModel : BaseViewModel() {

    /**
     * Shared by getDiscoverData and getDailyReaderRecommend.
     */
    private val discoverApi = Api.createService(DiscoverApi::class.java)

    /**
     * DMP resource id requested by loadBanner.
     */
    private val bannerResourceId = 10095

    /**
     * DMP resource id requested by fetchGridWrapIdentifier.
     */
    private val gridResourceId = 10138

    /**
     * SharedPreferences key where saveOrder stores an accepted order as JSON and readSavedOrder
     * reads it back.
     */
    private val orderStorageKey = "discoverOrder"

    var discoverState = MutableLiveData<DiscoverState>()

    /**
     * Raw result of the last successful banner callback; it is null when that callback delivered
     * no data.
     */
    var bannerResourceData: DMPManager.DMPResourceData? = null

    var bannerData = MutableLiveData<BannerData>()

    var discoverItems = MutableLiveData<List<DiscoverBaseModel>>()

    /**
     * Holds the videos of the current moldova section, at most four, replaced on each
     * getDiscoverData run.
     */
    var moldovaVideos = mutableListOf<Video>()

    /**
     * Assigned only after a successful await in getDiscoverData; reading it earlier throws
     * UninitializedPropertyAccessException, as do the other two lateinit models.
     */
    lateinit var dailyWordEntryModel: DailyWordEntryModel

    lateinit var goodnightStoryModel: GoodnightStoryModel

    lateinit var categoryExtensionLessonListModel: CategoryExtensionLessonListModel

    /**
     * Null when the grid resource failed, could not be parsed or timed out.
     */
    var gridModel: GridModel? = null

    /**
     * Pairs the grid model with the DMP content identifiers of the same resource entry.
     */
    var gridWrapIdentifier: DMPManager.WrapIdentifier<GridModel>? = null

    /**
     * Lessons of the daily reader section now shown; getDiscoverData and getDailyReaderRecommend
     * both replace them.
     */
    var dailyReaderLessons = mutableListOf<DailyReaderLesson>()

    /**
     * At most two lessons, trimmed in getDiscoverData.
     */
    var dailySongLessons = mutableListOf<DailySongLesson>()

    fun loadBanner() {
        // A refresh over an already shown list keeps Success here, so the page is not switched
        // back to a loading view; getDiscoverData later sets Success or Failed.
        if(discoverState.value != DiscoverState.Success) {
            discoverState.value = DiscoverState.Loading
        }

        val scheduler = AndroidSchedulers.mainThread().createWorker()
        scheduler.schedule {
            DMPManager.getRemoteResource(
                listOf(bannerResourceId),
                "discover",
                callback = object :
                    DMPDataCallback {
                    override fun onSuccess(
                        data: DMPManager.DMPResourceData?,
                        successResult: SuccessResult
                    ) {
                        bannerResourceData = data
                        val bannerDataString =
                            data?.get(0)?.contents?.get(0)?.resourceContent
                        if (bannerDataString != null) {
                            bannerData.value =
                                JsonHelper.fromJson<BannerData>(
                                    bannerDataString,
                                    BannerData::class.java
                                )
                        }

                        getDiscoverData()
                    }

                    override fun onError(errorResult: ErrorResult) {
                        getDiscoverData()
                    }
                }
            )
        }
    }

    /**
     * Blocks the calling thread until the DMP callback counts the latch down or 30 seconds pass,
     * then returns whatever the callback wrote. The result is null on an error callback, on any
     * parsing failure or on timeout. Because countDown happens before await returns, the write to
     * wrapIdentifier is visible to the caller.
     */
    private fun fetchGridWrapIdentifier(): DMPManager.WrapIdentifier<GridModel>? {
        var wrapIdentifier: DMPManager.WrapIdentifier<GridModel>? = null
        var latch = CountDownLatch(1)

        val scheduler = AndroidSchedulers.mainThread().createWorker()
        scheduler.schedule {
            DMPManager.getRemoteResource(
                listOf(gridResourceId),
                "discover",
                callback = object :
                    DMPDataCallback {
                    override fun onSuccess(
                        data: DMPManager.DMPResourceData?,
                        successResult: SuccessResult
                    ) {
                        try {
                            // data!! and the [0] lookups throw on a null or empty response; the
                            // catch below turns that into a null result.
                            val content = data!![0].contents[0]
                            val resourceContent = data[0].contents[0].resourceContent
                            val gridModel =
                                JsonHelper.fromJson<GridModel>(resourceContent, GridModel::class.java)!!
                            wrapIdentifier =
                                DMPManager.WrapIdentifier(
                                    gridModel,
                                    content.identifiers
                                )
                        } catch (e: Exception) {
                            SproutLog.e("GridModel", "onError", e)
                            e.printStackTrace()
                        } finally {
                            // Counting down in finally releases the waiting caller even when
                            // parsing throws, instead of holding it for the full timeout.
                            latch.countDown()
                        }
                    }

                    override fun onError(errorResult: ErrorResult) {
                        // Releases the caller at once, so it returns null without waiting out the
                        // timeout.
                        latch.countDown()
                    }
                }
            )
        }

        // wait for the grid resource, at most 30 seconds
        try {
            // The boolean telling whether the wait timed out is ignored; on timeout the method
            // simply returns null.
            latch.await(30, TimeUnit.SECONDS)
        } catch (e: java.lang.Exception) {
            SproutLog.e("GridModel", "onError", e)
            e.printStackTrace()
        }

        return wrapIdentifier
    }

    /**
     * Matches only the daily reader title bar, so the section can be found and removed without
     * touching other title bars.
     */
    private fun isDailyReaderTitleBar(model: DiscoverBaseModel): Boolean {
        return model is DiscoverTitleBarModel && model.titleBarType == TitleBarType.DailyReader
    }

    /**
     * Refetches only the daily reader section and patches it into the published list. It returns
     * without posting when the request throws or returns null, or when no list has been published
     * yet.
     */
    fun getDailyReaderRecommend() {
        request {
            val dailyReadersModel = runCatching {
                discoverApi.getDailyReaders()
            }.getOrNull() ?: return@request
            val displayItems = discoverItems.value?.toMutableList() ?: return@request

            val dailyReadersTitleBarDisplayIndex =
                displayItems.indexOfFirst { isDailyReaderTitleBar(it) }
            // Drops the old title bar and all of its lessons. For example, [g, bar, l1, l2, x]
            // becomes [g, x], the index stays 1, and the new bar and lessons are inserted at 1 and
            // 2.
            displayItems.removeAll { isDailyReaderTitleBar(it) || it is DailyReaderLesson }

            // If the new response has no lessons, the section stays removed and the shorter list
            // is posted.
            if (dailyReadersModel.lessons.isNotEmpty()) {
                dailyReaderLessons.clear()
                dailyReaderLessons.addAll(dailyReadersModel.lessons)
                dailyReaderLessons.forEach {
                    it.itemType = ItemType.DailyReader
                }
                val titleBar = DiscoverTitleBarModel(
                    R.mipmap.icon_daily_reader,
                    "绘本阅读",
                    "查看更多",
                    "/HomePage/DailyReadMore",
                    TitleBarType.DailyReader
                )
                // When the section was last, the index now equals the list size, so the new
                // section is appended; it is also appended when the list had no such section.
                if (dailyReadersTitleBarDisplayIndex < 0 || dailyReadersTitleBarDisplayIndex > displayItems.size - 1) {
                    displayItems.add(titleBar)
                    displayItems.addAll(dailyReaderLessons)
                } else {
                    displayItems.add(dailyReadersTitleBarDisplayIndex, titleBar)
                    displayItems.addAll(dailyReadersTitleBarDisplayIndex + 1, dailyReaderLessons)
                }
            }
            // postValue is used because this block may not run on the main thread.
            discoverItems.postValue(displayItems)
        }
    }

    fun getDiscoverData() {
        request(
            onError = { throwable ->
                AndroidSchedulers.mainThread().createWorker().schedule {
                    SproutLog.e("DiscoverViewModel", "request onError", throwable)
                    discoverState.value = DiscoverState.Failed
                }
            }
        ) {
            // All nine requests are started before the first await, so they are in flight together
            // and the wait lasts as long as the slowest one.
            val moldovaData = async { discoverApi.getMoldovaVideos() }
            val dailyWordEntryData = async { discoverApi.getDailyWordEntry() }
            val dailySongRecommendData = async { discoverApi.getDailySong() }
            val dailyReaderRecommendData = async { discoverApi.getDailyReaders() }
            val categoryExtensionLessonListData = async { discoverApi.getCategoryExtensionLessons(3) }
            val goodnightStoryData = async { discoverApi.getGoodnightStory() }
            // This entry blocks inside its async block for up to 30 seconds on the grid latch.
            val gridData = async { fetchGridWrapIdentifier() }
            val leoFmRecommend = async {
                try {
                    // A failure records a tracking event and is then rethrown, so it still reaches
                    // the await below.
                    discoverApi.getLeoFMRecommend()
                } catch (e: Exception) {
                    SensorsEventHelper.createSensorsPositionEvent("ExplorePageSourceShow")
                        .setPosition("1044").track()
                    throw e
                }
            }
            val orderData = async {
                // A failed order request becomes null, which sends the code to the saved-order
                // fallback.
                runCatching { discoverApi.getDiscoverOrder() }.getOrNull()
            }

            var orderModel = orderData.await()
            gridWrapIdentifier = gridData.await()
            // Awaiting the same Deferred twice returns the stored result without fetching again.
            gridModel = gridData.await()?.data
            // The !! makes a null response for daily word, extension lessons or goodnight story
            // fail the whole load.
            dailyWordEntryModel = dailyWordEntryData.await()!!
            categoryExtensionLessonListModel = categoryExtensionLessonListData.await()!!
            val dailyReadersModel = dailyReaderRecommendData.await()
            val dailySongModel = dailySongRecommendData.await()
            val moldovaModel = moldovaData.await()
            val leoFMRecommendModel = leoFmRecommend.await()
            goodnightStoryModel = goodnightStoryData.await()!!

            val lastDisplayItems = mutableListOf<SPKeepable?>()

            // fall back to the locally saved order when the remote one is missing
            if (orderModel?.orders.isNullOrEmpty()) {
                orderModel = readSavedOrder()
            }
            orderModel?.orders?.let { orders ->
                val distinctOrders = orders.distinctBy { it.name }
                // Exactly seven distinct names are required. Names not in the when below add
                // nothing, so seven names that include an unknown one give only seven items and
                // fail the check below.
                if (distinctOrders.size == 7) {
                    lastDisplayItems.add(gridModel)
                    distinctOrders.forEach { item ->
                        when (item.name) {
                            "dailySong" -> lastDisplayItems.add(dailySongModel)
                            "dailyWord" -> lastDisplayItems.add(dailyWordEntryModel)
                            "dailyReader" -> lastDisplayItems.add(dailyReadersModel)
                            "extensionClass" -> lastDisplayItems.add(categoryExtensionLessonListModel)
                            "leoFM" -> lastDisplayItems.add(leoFMRecommendModel)
                            "goodNightStory" -> lastDisplayItems.add(goodnightStoryModel)
                            "moldova" -> lastDisplayItems.add(moldovaModel)
                        }
                    }
                }
            }

            // Eight items means the grid plus each of the seven known sections exactly once.
            // Anything else, such as a remote order with six names, falls back to this fixed
            // default order.
            if (lastDisplayItems.size != 8) {
                lastDisplayItems.clear()
                lastDisplayItems.addAll(
                    listOf(
                        gridModel,
                        dailyWordEntryModel,
                        categoryExtensionLessonListModel,
                        dailyReadersModel,
                        leoFMRecommendModel,
                        dailySongModel,
                        moldovaModel,
                        goodnightStoryModel
                    )
                )
            } else {
                // Only an accepted order is stored, including one just read back from preferences;
                // the default order is never saved.
                orderModel?.let { model ->
                    saveOrder(model)
                }
            }

            val listData = mutableListOf<DiscoverBaseModel>()
            // Null entries, such as a missing grid or a null daily reader response, match no
            // branch and are skipped, and sections whose content is empty add nothing at all.
            lastDisplayItems.forEach {
                when (it) {
                    is MoldovaModel -> {
                        if (it.videos.isNotEmpty()) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_moldova,
                                "磨耳朵",
                                "查看更多",
                                "/HomePage/MoldovaMore",
                                TitleBarType.Moldova
                            )
                            listData.add(titleBar)

                            // Shows at most four videos: 6 videos give 4, while 3 give all 3.
                            // addAll copies the elements out of the subList view.
                            val subLessonList = it.videos.subList(
                                0,
                                if (it.videos.size > 4) {
                                    4
                                } else {
                                    it.videos.size
                                }
                            )
                            moldovaVideos.clear()
                            moldovaVideos.addAll(subLessonList)

                            // itemType is set on the same Video objects that are stored in
                            // moldovaVideos.
                            moldovaVideos.forEach {
                                it.itemType = ItemType.Moldova
                                listData.add(it)
                            }
                        }
                    }

                    is DailyWordEntryModel -> {
                        // The daily word section appears only when it has a cover URL.
                        if (!TextUtils.isEmpty(it.coverUrl)) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_daily_word,
                                "每日一词",
                                titleBarType = TitleBarType.DailyWord
                            )
                            listData.add(titleBar)
                            it.itemType = ItemType.DailyWord
                            listData.add(it)
                        }
                    }

                    is DailyReadersModel -> {
                        if (it.lessons.isNotEmpty()) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_daily_reader,
                                "绘本阅读",
                                "查看更多",
                                "/HomePage/DailyReadMore",
                                TitleBarType.DailyReader
                            )
                            listData.add(titleBar)
                            dailyReaderLessons.clear()
                            dailyReaderLessons.addAll(it.lessons)
                            dailyReaderLessons.forEach {
                                it.itemType = ItemType.DailyReader
                                listData.add(it)
                            }
                        }
                    }

                    is LeoFMRecommendModel -> {
                        // isNullOrEmpty also covers a response whose clips are null.
                        if (!it.clips.isNullOrEmpty()) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.ic_leo_fm,
                                "LEO电台",
                                "查看更多",
                                "/HomePage/LeoFMMore",
                                TitleBarType.LeoFM
                            )
                            listData.add(titleBar)
                            it.itemType = ItemType.LeoFM
                            listData.add(it)
                            // Each time the LEO FM section is shown, two tracking events are sent.
                            SensorsEventHelper.createSensorsPositionEvent("ExplorePageSourceShow")
                                .setPosition("1042").track()
                            SensorsEventHelper.createSensorsPositionEvent("ExplorePageSourceShow")
                                .setPosition("1043").track()
                        }
                    }

                    is DailySongModel -> {
                        if (it.lessons.isNotEmpty()) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_daily_song,
                                "唱跳儿歌",
                                "查看更多",
                                "/HomePage/SongReadingMore",
                                TitleBarType.DailySong
                            )
                            listData.add(titleBar)
                            // Shows at most two lessons: 5 lessons give 2, while 1 gives 1.
                            val subLessonList = it.lessons.subList(
                                0,
                                if (it.lessons.size > 2) {
                                    2
                                } else {
                                    it.lessons.size
                                }
                            )
                            dailySongLessons.clear()
                            dailySongLessons.addAll(subLessonList)

                            dailySongLessons.forEach {
                                it.itemType = ItemType.DailySong
                                listData.add(it)
                            }
                        }
                    }

                    is CategoryExtensionLessonListModel -> {
                        if (it.results.isNotEmpty()) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_extension_lesson,
                                "拓展课",
                                "查看更多",
                                "/DiscoverPage/ExtensionCourseList",
                                TitleBarType.ExtensionLesson
                            )
                            listData.add(titleBar)

                            it.itemType = ItemType.ExtensionLesson
                            listData.add(it)
                        }
                    }

                    is GoodnightStoryModel -> {
                        // The goodnight story section appears only when it has a lesson id.
                        if (!TextUtils.isEmpty(it.lessonId)) {
                            val titleBar = DiscoverTitleBarModel(
                                R.mipmap.icon_goodnight_story,
                                "晚安故事",
                                "查看更多",
                                "/GoodNightStory/List",
                                TitleBarType.GoodnightStory
                            )
                            listData.add(titleBar)

                            it.itemType = ItemType.GoodnightStory
                            listData.add(it)
                        }
                    }

                    is GridModel -> {
                        // Grid cells are added one by one with no title bar before them, and each
                        // is tagged as a grid view item.
                        if (it.grids.isNotEmpty()) {
                            it.grids.forEach { grid ->
                                grid.itemType = ItemType.GridView
                                listData.add(grid)
                            }
                        }
                    }
                }
            }

            // State and list are set together on the main thread, so observers see Success with
            // the new items.
            withContext(Dispatchers.Main) {
                discoverState.value = DiscoverState.Success
                discoverItems.value = listData
            }
        }
    }

    /**
     * Any exception while reading the preference or parsing the JSON yields null.
     */
    private fun readSavedOrder(): OrderModel? {
        return runCatching {
            val sharedPreferences = SproutApplication.instance.applicationContext.sharedPreferences()
            JsonHelper.fromJson<OrderModel>(sharedPreferences.getString(orderStorageKey, ""), OrderModel::class.java)
        }.getOrNull()
    }

    private fun saveOrder(orderModel: OrderModel) {
        val sharedPreferences = SproutApplication.instance.applicationContext.sharedPreferences()
        val orderModelString = JsonHelper.toJson(orderModel)
        // apply writes to disk in the background, so a read right after this call still sees the
        // new value from memory.
        sharedPreferences.edit().putString(orderStorageKey, orderModelString).apply()
    }

    /**
     * Caps the shown grid cells at five: 7 cells give 5, and a null grid gives 0.
     */
    fun getGridDisplayCount(): Int {
        val gridSize = gridModel?.grids?.size ?: 0
        return minOf(gridSize, 5)
    }

    enum class DiscoverState {
        Loading,
        Failed,
        Success
    }
}
