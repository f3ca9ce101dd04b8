/*
 * Backs the today-course home page: requestData loads one UnionTodayTask, turns it into main and
 * secondary rows plus a UIData snapshot, and publishes them through LiveData on the main thread.
 * The task comes from an A/B-selected TodayTaskRequest: either the default origin path, which
 * makes several calls in a fixed order, or a single v2 union call. After each load, prompt flags
 * are saved in shared preferences and in the cloud hall setting, show events are reported, and the
 * lists are diffed and animated with delays. isLoading drops a new load while one is running.
 * Clicks post ActivityLaunch values and analytics.
 */
package com.liulishuo.sprout.homepage.home.today_course

import android.util.Base64
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.abtest.abtestbase.ABTest
import com.liulishuo.sprout.abtest.abtestbase.ABTestMethod
import com.liulishuo.sprout.abtest.abtestbase.IABTestSuspend
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.cloud.CloudSetting
import com.liulishuo.sprout.cloud.ICloudSetting
import com.liulishuo.sprout.cloud.cloudSetting
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.CommRecycleListAdapter
import com.liulishuo.sprout.homepage.home.today_course.datasource.TodayCourseRepository
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext


class TodayCourseViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "TodayCourseViewModel"

        //Activity启动的意图
        //到课程大厅
        const val ACTIVITY_CLASS_HALL = 0

        //到学习过的课程页面
        const val ACTIVITY_ALREADY_LEARNED = 1

        //到续费页面
        const val ACTIVITY_PRESALE = 2

        //到打卡页面
        const val ACTIVITY_PUNCH_IN = 3

        //到已打卡记录页面
        const val ACTIVITY_ALREADY_PUNCHED_IN = 4

        //课程大厅提示
        const val TIP_SHOW_CENTER = 1

        //历史课程提示
        const val TIP_SHOW_HISTORY = 2

        //打卡提示
        const val TIP_PUNCH_IN = 3

        /**
         * These launch tips reuse the values 1 to 3 of the TIP_SHOW_* group above. Observers of
         * tipLive only get the Int, so the value alone does not tell which group it belongs to;
         * this class posts TIP_SHOW_CENTER, TIP_SHOW_HISTORY, TIP_PUNCH_IN and TIP_LAUNCH_FINISH.
         */
        const val TIP_FINISH_TASK = 1

        const val TIP_LAUNCH_CLASS_HALL = 2

        const val TIP_LAUNCH_PUNCH = 3

        //完成今日任务提示
        const val TIP_LAUNCH_FINISH = 4



    }

    /**
     * 是否正在加载中
     */
    @Volatile
    private var isLoading: Boolean = false

    //主列表animTime
    val mainAnimDelayLive = MutableLiveData<Long>()

    //Secondary列表的animTime
    val secondaryAnimDelayLive = MutableLiveData<Long>()

    /**
     * Typed as Any; it is only set on the learn-more finish path, where it gets the main rows
     * followed by the secondary rows.
     */
    val listLive = MutableLiveData<Any>()

    //默认的uiData
    private val defaultUiData = UIData(
        showReBuyEntry = false,
        reBuyText = "",
        showGameEntry = false,
        showHistoryEntry = false,
        showLearnMore = false,
        showMain = false,
        showSecondary = false,
        showPunchIn = false,
        showToBugEntry = false,
        showHavePunchIn = true,
        packageLevel = 0,
        finishTodayTask = false,
        tagUrl = "",
        showGameActivityEvent = false,
        gameActivityEventContent = "",
        gameActivityEventImg = ""
    )

    //整个页面的信息
    val uiDataLive = MutableLiveData<UIData>().apply {
        // Starts with the defaults, so uiDataLive.value is not null before the first load. Both
        // error paths in requestData put the defaults back, which hides every entry except the
        // already-punched-in one.
        value = defaultUiData
    }

    //TIP
    val tipLive = MutableLiveData<Int>()

    val aixNameLive = MutableLiveData<String>().apply {
        // let is called without a safe call, so it also runs when getSkuName() or aix is null and
        // turns that into "". A null config gives "", not null.
        value = SproutAppConfig.SettingConfig.getSkuName()?.aix.let {
            it ?: ""
        }
    }

    val phonicsNameLive = MutableLiveData<String>().apply {
        // Same null-to-empty fallback as aixNameLive, using the phonics name.
        value = SproutAppConfig.SettingConfig.getSkuName()?.phonics.let {
            it ?: ""
        }
    }

    //用户课包数据
    val userPackageLive = MutableLiveData<UserPackageManager.UserPackage>()

    // List主Adapter
    private val mainAdapter: MainAdapter by lazy {
        // The adapter keeps the rows of the last load, and playListAnim diffs the next load
        // against them.
        MainAdapter()
    }

    // 副列表Adapter
    private val secondaryAdapter: SecondaryAdapter by lazy {
        SecondaryAdapter()
    }

    //创建M层
    private val todayCourseRepository: TodayCourseRepository by lazy {
        TodayCourseRepository()
    }

    private val cloudHallStateManager: ICloudSetting by lazy {
        // Lazy, so the login is read on first use and fixed for the life of this ViewModel. Both
        // the origin request and saveCloudHallState read and write this same setting.
        SproutApplication.instance.cloudSetting("/sprout/class-hall/class-hall-show-state.json", UserManager.getLastUser()?.login?:"", CloudSetting.CloudType.Public)
    }

    /**
     * ABTestTask的请求参数
     */
    private val todayTaskRequest = TodayTaskRequest(false)

    /**
     * 今日任务请求的 AB 测试
     */
    private val abTestTaskSuspend: IABTestSuspend<UnionTodayTask> = UserExtra.abTestClient
        .createAnnouncer(todayTaskRequest)
        //创建abTest
        .asSuspend()

    /**
     * One animation step is 350 ms. playListAnim multiplies it by a diff's animCount, e.g. 3
     * changed rows give 1050 ms.
     */
    val animUnitDelay: Long
        get() = 350L

    val mainListAdapter: CommRecycleListAdapter<*>
        get() = mainAdapter

    val secondaryListAdapter: CommRecycleListAdapter<*>
        get() = secondaryAdapter

    /**
     * 封装了共同的埋点部分代码
     */
    private fun reportCourseEvent(name: String) {
        // All course-page actions share these two fields. Clicks that need packageLevel or
        // position build their own map instead.
        UmsHelper.trackAction(
            action = name,
            map = mapOf("category" to "home","page_name" to "course")
        )
    }

    /**
     * 点击了重购
     */
    fun onPresaleClick(view: View) {
        // LiveData setValue delivers right away and must run on the main thread, where view click
        // handlers run.
        activityLaunchLiveData.setValue(
            ActivityLaunch(
                ACTIVITY_PRESALE,
                null
            )
        )

        //点击也需要埋点
        UmsHelper.trackAction(
            action = "click_presale",
            map = mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to uiDataLive.value?.packageLevel.toString(),
                //position 记录入口位置
                "position" to "1"
            )
        )

        // The presale click is also sent through trackEvent with the tagUrl of the current UIData.
        // It uses the same position code "1005" as the show event in reportShowEvents.
        trackEvent(
            pageName = "CoursePageClick",
            position = "1005",
            uri = uiDataLive.value?.tagUrl,
            false
        )

    }

    /**
     * 点击了大厅
     */
    fun onClassHallClick(view: View) {
        activityLaunchLiveData.setValue(ActivityLaunch(ACTIVITY_CLASS_HALL, null))
        reportCourseEvent("click_class_hall")

    }

    /**
     * 点击了历史课程
     */
    fun onAlreadyLearnedClick(view: View) {
        activityLaunchLiveData.setValue(ActivityLaunch(ACTIVITY_ALREADY_LEARNED, null))
        reportCourseEvent("click_already_learned")
    }

    /**
     * 点击了学习更多
     */
    fun onLearnMoreClick(view: View) {
        // Learn-more reloads in refresh mode: no loading page, and an error shows a message
        // instead of the error page.
        requestData(true)
        reportCourseEvent("click_learn_more")
    }

    /**
     * 点击了打卡
     */
    fun onPunchInClick(view: View) {
        activityLaunchLiveData.setValue(ActivityLaunch(ACTIVITY_PUNCH_IN, null))
        reportCourseEvent("click_punch_in")
    }

    /**
     * 点击了已打卡
     */
    fun onAlreadyPunchedInClick(view: View) {
        activityLaunchLiveData.setValue(ActivityLaunch(ACTIVITY_ALREADY_PUNCHED_IN, null))
        reportCourseEvent("click_already_punched_in")
    }

    /**
     * 点击了刷新按钮
     */
    fun onRefreshClick(view: View) {
        // The refresh button uses the non-refresh mode, so it goes through requestWithLoading and
        // shows the error page if the load fails.
        requestData(false)
        // uiDataLive is given a value when it is created and every path keeps it non-null, so
        // packageLevel is sent as a number string.
        UmsHelper.trackAction(
            action = "click_refresh",
            map = mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to uiDataLive.value?.packageLevel.toString()
            )
        )
    }

    /**
     * 请求数据，网络
     */
    fun requestData(isRefresh: Boolean = false) {
        // isLoading is set to true only once requestDataBody starts running, and set back to false
        // after the list animations or in an error lambda.
        if (isLoading) {
            return
        }
        // The body is the same in both modes; only the wrapper and the error handling differ.
        val body: suspend () -> Unit = {
            requestDataBody(
                this,
                isRefresh
            )
        }
        if (isRefresh) {
            request({
                // Refresh-mode failure: log it, unlock, post a text message, and reset the page
                // data. The page type is not changed.
                SproutLog.e(
                    TAG,
                    "requestData error",
                    it
                )
                isLoading = false
                messageLiveData.postValue("网络请求失败")
                uiDataLive.value = defaultUiData
            }, { body() })
        } else {
            requestWithLoading({
                // Full-load failure: switch the page to the error state instead of posting a
                // message, then unlock and reset the data.
                SproutLog.e(
                    TAG,
                    "requestData error",
                    it
                )
                pageTypeLiveData.setValue(
                    PageType.Error
                )
                isLoading = false
                uiDataLive.value = defaultUiData
            }, { body() })
        }
    }

    /**
     * One load of the page: the A/B-chosen request (the default origin one when the choice fails
     * or gives nothing), then rows and flags on the main thread, tips and reports, and the list animations.
     * isLoading stays set until the lists have animated.
     */
    private suspend fun requestDataBody(viewModel: TodayCourseViewModel, isRefresh: Boolean) = with(viewModel) {
        isLoading = true
        // The flag must be written to the shared request object before the A/B call, because
        // origin and v2 read isRefresh while they run.
        todayTaskRequest.isRefresh = isRefresh
        // A failed or empty A/B call falls back to the default origin request.
        val task = runCatching { abTestTaskSuspend.await() }
            .onFailure { SproutLog.e(TAG, "abTest today task error", it) }
            .getOrNull() ?: todayTaskRequest.origin()
        // Both lists are built from the same task parts, and the same list instances are later
        // given to toUIData, reportShowEvents and the animation.
        val mainList = toMainList(task.todayCourseData, task.userPackage, task.courseTextData)
        val secondaryList = toSecList(task.todayCourseData, task.userPackage, task.courseTextData)
        val data = toUIData(
            task.todayCourseData,
            task.userPackage,
            mainList,
            secondaryList,
            task.punchInCloudData,
            task.punchInData,
            task.courseTextData,
            task.cloudHallState,
            task.gameActivityEvents,
            isRefresh
        )
        // Copies only the fields UIData holds. Other values on the toUIData result, such as
        // showRefreshFinish, are read from data directly below.
        val uiData = UIData(
            showReBuyEntry = data.showReBuyEntry,
            reBuyText = data.reBuyText,
            showGameEntry = data.showGameEntry,
            showHistoryEntry = data.showHistoryEntry,
            showLearnMore = data.showLearnMore,
            showMain = data.showMain,
            showSecondary = data.showSecondary,
            showPunchIn = data.showPunchIn,
            showToBugEntry = data.showToBugEntry,
            showHavePunchIn = data.showHavePunchIn,
            packageLevel = data.packageLevel,
            finishTodayTask = data.finishTodayTask,
            tagUrl = data.tagUrl,
            showGameActivityEvent = data.showGameActivityEvent,
            gameActivityEventContent = data.gameActivityEventContent,
            gameActivityEventImg = data.gameActivityEventImg
        )
        // LiveData .value needs the main thread. The delays in playListAnim suspend the coroutine
        // here without blocking the thread.
        withContext(Dispatchers.Main) {
            userPackageLive.value = task.userPackage
            uiDataLive.value = uiData
            pageTypeLiveData.value = PageType.Normal
            // The hall state is saved before the punch state, so if both set tipLive in one load,
            // the punch or finish tip is set last.
            saveCloudHallState(uiData, task.userPackage, task.cloudHallState)
            savePunchState(uiData, task.userPackage)
            reportShowEvents(uiData, mainList, secondaryList)
            // Learn-more that ends with every lesson learned plays the finish button.
            if (data.showRefreshFinish) {
                listLive.value = mainList + secondaryList
            }
            // Both diffs compare the rows still held by the adapters with the new lists, before
            // playListAnim replaces the adapters' data.
            playListAnim(
                AdapterHelper.diff(mainAdapter.data, mainList),
                AdapterHelper.diff(secondaryAdapter.data, secondaryList),
                mainList,
                secondaryList
            )
            // Cleared only after both lists have finished their delays, so a click during the
            // animation is dropped.
            isLoading = false
        }
    }

    private suspend fun playListAnim(
        mainDiff: DiffResultEx,
        secondaryDiff: DiffResultEx,
        mainList: List<Pair<MainAdapter.Type, Any?>>,
        secondaryList: List<Pair<SecondaryAdapter.Type, Any?>>
    ) {
        // The main delay value is only published when rows changed and the diff reports
        // changeToLower, e.g. animCount 2 gives 700 ms.
        if (mainDiff.animCount != 0) {
            if (mainDiff.changeToLower) {
                mainAnimDelayLive.value = animUnitDelay * mainDiff.animCount
            }
        }
        // The diff result is applied first and the new rows are stored second, so the next load
        // diffs against these rows.
        AdapterHelper.bindAdapter(mainAdapter, mainDiff.result)
        mainAdapter.data = mainList

        // Waits only when an existing, different list was changed. A first fill or an unchanged
        // list goes straight on to the secondary list.
        if (!mainDiff.isFromEmpty && !mainDiff.isSame) {
            var totalLength = animUnitDelay * mainDiff.animCount
            // The main wait adds two extra steps. Example: animCount 3 gives 1050 + 700 = 1750 ms
            // before the secondary list is bound.
            totalLength += animUnitDelay * 2
            delay(totalLength)
        }


        // Same rule as the main list: a delay value is posted only for a non-zero, changeToLower
        // diff.
        if (secondaryDiff.animCount != 0) {
            if (secondaryDiff.changeToLower) {
                secondaryAnimDelayLive.value = animUnitDelay * secondaryDiff.animCount
            }
        }

        AdapterHelper.bindAdapter(secondaryAdapter, secondaryDiff.result)
        secondaryAdapter.data = secondaryList

        if (!secondaryDiff.isFromEmpty && !secondaryDiff.isSame) {
            var totalLength = animUnitDelay * secondaryDiff.animCount
            // Unlike the main list, no extra steps are added. animCount 2 waits exactly 700 ms,
            // and requestDataBody unlocks after that.
            totalLength += animUnitDelay * 0
            delay(totalLength)
        }
    }

    /**
     * 上报展示的事件
     */
    private fun reportShowEvents(
        data: UIData,
        mainList: List<Pair<MainAdapter.Type, Any?>>,
        secondaryList: List<Pair<SecondaryAdapter.Type, Any?>>,
    ) {

        //展示已打卡入口
        if (data.showHavePunchIn) {
            reportCourseEvent("show_already_punched_in")
        }

        //展示打卡入口
        if (data.showPunchIn) {
            reportCourseEvent("show_punch_in")
        }

        //展示学习更多
        if (data.showLearnMore) {
            reportCourseEvent("show_learn_more")
        }

        //展示历史课程
        if (data.showHistoryEntry) {
            reportCourseEvent("show_already_learned")
        }

        //展示课程大厅
        if (data.showGameEntry) {
            reportCourseEvent("show_class_hall")
        }

        //展示续包入口
        if (data.showReBuyEntry) {
            // Re-buy and buy entries send the same action name and differ only in the position
            // field, "1" here and "2" below.
            UmsHelper.trackAction(
                action = "show_presale",
                map = mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "packageLevel" to data.packageLevel.toString(),
                    //position 记录入口位置
                    "position" to "1"
                )
            )
            trackEvent(
                pageName = "CoursePageShow",
                position = "1005",
                uri = data.tagUrl
            )
        }

        //展示购买入口
        if (data.showToBugEntry) {
            UmsHelper.trackAction(
                action = "show_presale",
                map = mapOf(
                    "category" to "home",
                    "page_name" to "course",
                    "packageLevel" to data.packageLevel.toString(),
                    //position 记录入口位置
                    "position" to "2"
                )
            )
            trackEvent(
                pageName = "CoursePageShow",
                position = "1005",
                uri = data.tagUrl
            )
        }

        // Main rows with a buy button send a show event with position "1006". Normal rows report
        // their own class type and lesson id, while Training rows report one event per child that
        // needs to buy.
        mainList
            .filter {
                it.first != MainAdapter.Type.UnSupport
            }.forEach {
                when (it.first) {

                    MainAdapter.Type.Normal -> {
                        // The cast depends on the row type: Normal rows carry an
                        // ItemTodayCourseMainController.UIData, and any other payload throws
                        // ClassCastException.
                        val uiData =
                            it.second as ItemTodayCourseMainController.UIData
                        if (uiData.needToBuy) {
                            trackEvent(
                                pageName = "CoursePageShow",
                                position = "1006",
                                uri = uiData.buttonUrl,
                                false,
                                classType = uiData.classType.toString(),
                                lessonId = uiData.lessonId
                            )
                        }
                    }

                    MainAdapter.Type.Training -> {

                        val uiData =
                            it.second as ItemTodayCourseMainTrainingController.UIData
                        uiData.childList.forEach {
                            if (it.needToBuy) {
                                trackEvent(
                                    pageName = "CoursePageShow",
                                    position = "1006",
                                    uri = it.buttonUrl
                                )
                            }
                        }

                    }

                    else -> {}
                }
            }

        //上报展示了几节课
        val aixPoint = mainList
            .filter {
                it.first != MainAdapter.Type.UnSupport
            }.map {
                when (it.first) {
                    MainAdapter.Type.Normal, MainAdapter.Type.Finish -> {
                        val uiData =
                            it.second as ItemTodayCourseMainController.UIData
                        JsonObject().apply {
                            addProperty("className", "aix")
                            addProperty("classType", uiData.classType)
                            addProperty("classId", uiData.lessonId)
                            addProperty("completed", uiData.isRepeatLearn)
                            addProperty("finished", uiData.isFinish)

                        }

                    }

                    MainAdapter.Type.Training -> {
                        val uiData =
                            it.second as ItemTodayCourseMainTrainingController.UIData
                        JsonObject().apply {
                            addProperty("className", "aix")
                            addProperty("classType", uiData.classType)
                            addProperty("classId", uiData.lessonId)
                            addProperty("completed", uiData.isAllFinished())
                            addProperty("finished", uiData.isAllFinished())
                        }


                    }

                    // UnSupport rows are removed by the filter above, so this branch only makes
                    // the when cover every type.
                    MainAdapter.Type.UnSupport -> throw Exception()
                }
            }

        // Every secondary row other than UnSupport is cast to
        // ItemTodayCourseSecondaryController.UIData and reported under "phonics" with its
        // sessionId as classId.
        val phonicsPoint =
            secondaryList.filter {
                it.first != SecondaryAdapter.Type.UnSupport
            }.map {
                it.second as ItemTodayCourseSecondaryController.UIData
            }.map {
                JsonObject().apply {
                    addProperty("className", "phonics")
                    addProperty("classType", it.classType)
                    addProperty("classId", it.sessionId)
                    addProperty("completed", it.isRepeatLearn)
                    addProperty("finished", it.isFinish)
                }
            }

        // Main entries come first, then phonics entries, folded into a single JsonArray string. If
        // no rows remain, the string is "[]".
        val point = (aixPoint + phonicsPoint).fold(JsonArray()) { total, next ->
            total.apply {
                add(next)
            }
        }.toString()

        //上报今日课程列表
        UmsHelper.trackAction(
            action = "get_today_classes",
            map = mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to data.packageLevel.toString(),
                "result" to "true",
                "classes" to point
            )
        )

    }

    /**
     * 保存打卡信息，进行提示
     */
    private fun savePunchState(data: UIData, up: UserPackageManager.UserPackage) {
        val sp = SproutApplication.instance.sharedPreferences()
        // Values stored by the previous load. They are compared with the new state so a tip is
        // posted only on a change.
        val isPunch = sp.getBoolean("canPunch", false)
        val isFinishTask = sp.getBoolean("haveFinishTask", false)

        // The punch tip fires when punch-in turns from unavailable to available. Example: stored
        // false, showPunchIn true gives TIP_PUNCH_IN. The next load with true gives no tip, and a
        // load with false stores false, so a later true prompts again.
        if (data.showPunchIn && !isPunch) {
            //将canPunch 设置为true
            sp.edit().putBoolean("canPunch", true).apply()
            //启动TIP
            tipLive.value = TIP_PUNCH_IN
        }
        //记录当前是否可以打卡
        sp.edit().putBoolean("canPunch", data.showPunchIn).apply()

        // The finish tip follows the same rule: it fires only when finishTodayTask turns true
        // after a stored false, and the stored value then follows the current state.
        if (data.finishTodayTask && !isFinishTask) {
            //设置为已经完成任务了
            sp.edit().putBoolean("haveFinishTask", true).apply()
            //启动TIP
            tipLive.value = TIP_LAUNCH_FINISH
        }
        //如果不是完成任务的状态，就将设置haveFinishTask关闭
        sp.edit().putBoolean("haveFinishTask", data.finishTodayTask).apply()
    }

    /**
     * 保存课程大厅状态
     * 用于提示
     */
    private fun saveCloudHallState(
        data: UIData,
        up: UserPackageManager.UserPackage,
        state: CloudHallState
    ) {
        // Unlike the punch keys, these two flags are only ever set to true here, so each hall or
        // history tip is posted at most once per stored preferences.
        val sp = SproutApplication.instance.sharedPreferences()
        // 是否提示过课程大厅
        val haveShowCenter = sp.getBoolean("haveShowCenter", false)

        // 是否提示过历史课程
        val haveShowHistory = sp.getBoolean("haveShowHistory", false)

        // 展示课程大厅时，将云端的显示状态设为true
        if (data.showGameEntry && !state.show) {
            // Records in the cloud setting that the hall entry was shown. The write is started
            // with subscribe() and not awaited, so the rest of this method does not wait for it.
            val editor = cloudHallStateManager.edit()
            editor.putBoolean("show", true).commitAsync().subscribe()
        }

        // When both entries appear in one load, the hall tip wins. The history tip can then come
        // on a later load, once the hall flag is already stored.
        if (data.showGameEntry && !haveShowCenter) {
            //记录已经提示过课程大厅
            sp.edit().putBoolean("haveShowCenter", true).apply()
            //提示
            tipLive.value = TIP_SHOW_CENTER
        } else if (data.showHistoryEntry && !haveShowHistory) {
            //记录已经提示过历史课程
            sp.edit().putBoolean("haveShowHistory", true).apply()
            tipLive.value = TIP_SHOW_HISTORY
        }
    }

    /**
     * A snapshot of every flag and text the page binds. The fields are var, but requestDataBody
     * builds a new instance for each load.
     */
    data class UIData(
        /**
         * 展示重购进入
         */
        var showReBuyEntry: Boolean,
        /**
         * 重购进入时的文案
         */
        var reBuyText: String,

        /**
         * 展示进入课程大厅按钮
         */
        var showGameEntry: Boolean,

        /**
         *  展示进入历史课程的按钮
         */
        var showHistoryEntry: Boolean,

        /**
         * 学习更多按钮
         */
        var showLearnMore: Boolean,

        /**
         * 展示主列表
         */
        var showMain: Boolean,

        /**
         * 展示副列表
         */
        var showSecondary: Boolean,
        /**
         * 展示打卡入口
         */
        var showPunchIn: Boolean,
        /**
         * 展示立即购买
         */
        var showToBugEntry: Boolean,
        /**
         * 展示已打卡入口
         */
        var showHavePunchIn: Boolean,

        /**
         * 埋点用的packageLevel
         */
        var packageLevel: Int,

        //今日任务已完成
        var finishTodayTask: Boolean,

        //续费入口的tagUrl
        var tagUrl: String,

        //展示游戏活动入口
        var showGameActivityEvent: Boolean,

        //游戏活动入口的文案
        var gameActivityEventContent: String,

        //游戏活动入口的图片
        var gameActivityEventImg: String


    )

    @ABTest(testName = "today_task_union_api")
    private inner class TodayTaskRequest(var isRefresh: Boolean) : SPKeepable {

        /**
         * 分步请求各项数据
         */
        @ABTestMethod(name = "origin", isDefault = true)
        suspend fun origin(): UnionTodayTask {
            SproutLog.i(
                TAG,
                "abTest requestData by origin "
            )
            //开始进入请求流程
            SproutLog.i(
                TAG,
                "requestData start"
            )

            //课包数据
            val packageData = withContext(Dispatchers.IO) {
                // The package data is loaded first. It ends up in UnionTodayTask and is also what
                // the toMainList and toSecList calls receive.
                packageData()
            }
            SproutLog.i(
                TAG,
                "requestData courseTextData $packageData"
            )

            // One service instance is reused for every origin call below.
            val todayCourseTextApi = Api.createService(TodayCourseApi::class.java)

            // Both an exception and a null result fall back to a model whose five fields are all
            // null, so a missing text config does not stop the load.
            val todayCourseTextModelOrigin = try {
                withContext(Dispatchers.IO) {
                    originRequest(todayCourseTextApi)
                }
            } catch (e: Exception) {
                SproutLog.e(
                    TAG,
                    "course time do not config",
                    e
                )
                null
            } ?: TodayCourseTextModel(
                null,
                null,
                null,
                null,
                null
            )


            SproutLog.i(
                TAG,
                "requestData packageData $todayCourseTextModelOrigin"
            )

            //获取打卡云端数据
            val punchInCloudData = withContext(Dispatchers.IO) {
                // punchInCloudDataOf catches its own errors, so this step does not throw.
                todayCourseTextApi.punchInCloudDataOf()
            }

            // The hall-state sync runs after the cloud punch data is read and before
            // originPunchInData. Keep this order when moving steps.
            withContext(Dispatchers.IO) {
                // blockingAwait blocks the calling thread until the sync completes, which is why
                // it runs on the IO dispatcher and not on the caller's context.
                originSyncCloudHall(this@TodayTaskRequest)
            }

            //读取课程大厅的本地显示状态
            val cloudHallState = CloudHallState(cloudHallStateManager.getBoolean("show", false))

            SproutLog.i(
                TAG,
                "requestData punchInCloudData $punchInCloudData ${cloudHallState.show}"
            )

            // punchInDataOf, apiDataOf and gameActivityEventsOf are not wrapped in try/catch, so
            // an exception from any of them leaves origin and reaches the error lambda given in
            // requestData.
            val punchInData = withContext(Dispatchers.IO) {
                todayCourseTextApi.punchInDataOf()
            }

            SproutLog.i(
                TAG,
                "requestData punchInData $punchInData"
            )

            val apiData = withContext(Dispatchers.IO) {
                todayCourseTextApi.apiDataOf()
            }

            SproutLog.i(
                TAG,
                "requestData apiData $apiData"
            )

            //获取游戏的Event
            val gameActivityEvents = withContext(Dispatchers.IO) {
                todayCourseTextApi.gameActivityEventsOf()
            }

            SproutLog.i(
                TAG,
                "requestData gameActivityEvents $gameActivityEvents"
            )

            SproutLog.i(
                TAG,
                "requestData all finish"
            )

            return UnionTodayTask(
                todayCourseTextModelOrigin,
                punchInCloudData!!,
                cloudHallState,
                punchInData,
                apiData,
                packageData,
                gameActivityEvents
            )
        }

        /**
         * 通过合并接口一次请求
         */

        @ABTestMethod(name = "v2")
        suspend fun v2(): UnionTodayTask {
            SproutLog.i(
                TAG,
                "abTest requestData by v2"
            )
            // The whole task comes from one call, with the current isRefresh sent as needRefresh.
            return Api.createService(TodayCourseApiUnion::class.java)
                .getUnionTodayTask(
                    needRefresh = isRefresh
                ).apply {
                    // apply logs the response and then returns that same object unchanged.
                    SproutLog.i(
                        TAG,
                        "requestData by v2 $this"
                    )
                }
        }


        /**
         * Pulls the cloud copy of the hall state before it is read, so a hall shown on another
         * device counts here too. A failed pull keeps the local copy.
         */
        private fun originSyncCloudHall(request: TodayTaskRequest) {
            // The request parameter is only used in this log line.
            SproutLog.i(TAG, "originSyncPunchIn refresh=${request.isRefresh}")
            // onErrorComplete turns a failed pull into normal completion, so blockingAwait never
            // throws here for that reason.
            cloudHallStateManager.applyAsync().onErrorComplete().blockingAwait()
        }

        private suspend fun releaseCloudHall() {
            try {
                cloudHallStateManager.edit().clear().commitAsync().blockingAwait()
            } catch (e: Exception) {
            }

        }

        /**
         * isRefresh is read from the enclosing request when the call runs, so it is the value
         * requestDataBody wrote before the A/B call.
         */
        private suspend fun TodayCourseApi.apiDataOf() = getTodayCourse(isRefresh)

        private suspend fun TodayCourseApi.punchInDataOf() = getPunchIn()

        //读取
        private suspend fun TodayCourseApi.punchInCloudDataOf(): PunchInData? {

            return try {
                // The response content is Base64 text. It is decoded to bytes, turned into a
                // string, URL-decoded as UTF-8, and then parsed as PunchInData JSON.
                val res = getPunchInDataCloud()
                val decodeReturnData = String(Base64.decode(res.content, Base64.DEFAULT))
                val json =
                    URLDecoder.decode(decodeReturnData, "UTF-8")
                GsonCommonUtils.fromJson(json, PunchInData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including malformed JSON, yields
                // PunchInData(0, 0) instead of throwing.
                PunchInData(0, 0)
            }
        }

        private suspend fun TodayCourseApi.gameActivityEventsOf() = getGameActivityEvents()

        private suspend fun originRequest(api: TodayCourseApi) = api.getSharedCourseTextCloud()

        private suspend fun packageData() = UserPackageManager.loadData(true)
    }

}
