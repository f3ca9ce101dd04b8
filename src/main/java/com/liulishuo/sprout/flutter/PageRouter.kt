package com.liulishuo.sprout.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import com.liulishuo.sprout.R
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.setuppage.AppInfoActivity
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.web.WebActivityHelper

/**
 * Routes every link of the app (sprout://flutter, sprout://native, sprout://web, http(s) and bare
 * route paths) to the screen that shows it, passing through the per-URL interceptors first.
 */
@Keep
object PageRouter {

    // router schema
    private const val SPROUT_SCHEMA = "sprout"
    private const val HTTP_SCHEMA = "http"
    private const val HTTPS_SCHEMA = "https"
    /**
     * Tested with startsWith, and prepended to host plus path when a bare route path is turned
     * into a full link.
     */
    private const val SPROUT_SCHEMA_EX = "sprout://"

    // router host
    private const val FLUTTER_HOST = "flutter"
    private const val NATIVE_HOST = "native"
    private const val WEB_HOST = "web"

    // router path
    private const val infoDetection = "/infoDetection"

    // native fragment
    const val homeStudy = "/study"
    const val homeCourse = "/course"
    const val homeDiscovery = "/discovery"
    const val homeParentCenter = "/parentCenter"

    // game page
    private const val nativeGame = "/game"

    // extension course
    const val discoverExtensionCourseListPage = "/DiscoverPage/ExtensionCourseList"
    // good night story
    const val goodNightStoryListPage = "/GoodNightStory/List"
    const val goodNightStoryDetailPage = "/GoodNightStory/Detail"

    // discover page
    const val discoverPageCollection = "/DiscoverPage/Collection"
    const val discoverPageDetail = "/DiscoverPage/Detail"

    // home setting
    private const val nativeSetting = "/setting"

    // homepage
    const val homePageDailyReadMore = "/HomePage/DailyReadMore"
    const val homePageMoldovaMore = "/HomePage/MoldovaMore"
    const val homePageSongReadingMore = "/HomePage/SongReadingMore"
    const val homePageLeoFMMore = "/HomePage/LeoFMMore"
    const val homePageLeoFMPlayer = "/HomePage/LeoFMPlayer"

    // course page
    const val lingoKidsReadingDetail = "/LingoKids/ReadingDetail"
    const val lingoKidsLessonPage = "/LingoKids/LessonPage"
    const val lingoKidsScorePage = "/LingoKids/ScorePage"
    const val lingoKidsScoreToLesson = "/LingoKids/ScMoreToLesson"
    const val lingoKidsScoreToLessonFollow = "/LingoKids/ScoreToLesson/Follow"
    const val lingoKidsSongReadVideo = "/LingoKids/SongRead/Video"
    const val lingoKidsSongScene = "/LingoKids/SongRead/Scene"
    const val lingoKidsReadingGalleryPage = "/LingoKids/ReadingGallery"
    const val lingoKidsSongGallery = "/LingoKids/SongGallery"

    // word bag course
    const val lingoKidsDailyWordBagList = "/LingoKids/DailyWord/BagList"
    const val lingoKidsDailyWordDetail = "/LingoKids/DailyWord/Detail"
    const val lingoKidsDailyWordList = "/LingoKids/DailyWord/List"
    const val lingoKidsDailyWordRankingList = "/LingoKids/DailyWord/RankingList"

    const val lingoKidsLeveledReadingList = "/LingoKids/LeveledReading/List"
    const val lingoKidsLeveledReadingDetail = "/LingoKids/LeveledReading/Detail"
    const val lingoKidsMoldovaVideo = "/LingoKids/Moldova/Video"

    // baby info
    const val minePageBabyInfo = "/MinePage/BabyInfo"
    const val minePageBabyInfoAmendNick = "/MinePage/BabyInfo/AmendNick"

    // parent center
    const val parentCenterLearnReportDetail = "/ParentCenter/LearnReport/Detail"

    // live
    const val liveCourseReplayPage = "/live/course/replay"

    // external flutter activity url
    val flutterRoutes = mapOf(
        homePageDailyReadMore to false,
        homePageMoldovaMore to false,
        homePageSongReadingMore to false,
        homePageLeoFMMore to false,
        homePageLeoFMPlayer to false,
        lingoKidsReadingDetail to false,
        lingoKidsLessonPage to true,
        lingoKidsScorePage to true,
        lingoKidsScoreToLesson to true,
        lingoKidsScoreToLessonFollow to true,
        lingoKidsSongReadVideo to true,
        lingoKidsSongScene to false,
        lingoKidsDailyWordDetail to false,
        lingoKidsDailyWordList to false,
        lingoKidsDailyWordBagList to false,
        lingoKidsDailyWordRankingList to false,
        lingoKidsMoldovaVideo to true,
        minePageBabyInfo to false,
        minePageBabyInfoAmendNick to false,
        discoverPageCollection to false,
        discoverPageDetail to false,
        discoverExtensionCourseListPage to false,
        goodNightStoryDetailPage to false,
        goodNightStoryListPage to false,
        parentCenterLearnReportDetail to false,
        lingoKidsReadingGalleryPage to false,
        lingoKidsSongGallery to false,
        lingoKidsLeveledReadingDetail to false,
        lingoKidsLeveledReadingList to false,
        liveCourseReplayPage to true
    )

    // main page url
    private val nativeRoutes = mapOf(
        nativeSetting to false,
        nativeGame to false,
        infoDetection to false,
        homeStudy to false,
        homeCourse to false,
        homeDiscovery to false,
        homeParentCenter to false
    )

    /**
     * One navigation request as it passes through interceptors. A step can pass on a changed copy,
     * made with the data class copy, to the next step.
     */
    data class Request(
        val url: String,
        val params: Map<String, Any>? = null,
        val requestCode: Int? = -1,
        val exts: Map<String, Any>? = null
    )

    /**
     * Global interceptors. Each one takes the context and request and returns a function that
     * receives the continuation callback.
     */
    private val interceptors = mutableListOf<(Context, Request) -> ((Request) -> Unit) -> Unit>()

    /**
     * Per-path interceptor lists. addInterceptor(url, …) stores an entry under the string exactly
     * as given, while the lookup in init uses getUrlKey. A registration therefore only matches
     * when it is given as a bare path such as /game.
     */
    private val urlInterceptors =
            mutableMapOf<String?, MutableList<(Context, Request) -> ((Request) -> Unit) -> Unit>>()

    /**
     * Registers one global interceptor whose job is to run the per-path list for the request's
     * URL, then initialises PagerRouteExtraClassInterceptor.
     */
    init {
        addInterceptor { context, request ->
            fun(callback: (Request) -> Unit) {
                loopInterceptors(
                        context = context,
                        originRequest = request,
                        list = urlInterceptors[getUrlKey(request.url)],
                        callback = {
                            callback(it)
                        })
            }
        }
        PagerRouteExtraClassInterceptor.init()
    }

    /**
     * Runs list in order as continuation-passing steps. Each interceptor gets the current request
     * and calls back with the request for the next step, and after the last step callback receives
     * the final request. If an interceptor never calls back, the chain stops and callback never
     * runs. Each continuation runs inside the previous callback, so a step may continue at once or
     * later.
     */
    internal fun loopInterceptors(
        context: Context,
        originRequest: Request,
        list: List<(Context, Request) -> ((Request) -> Unit) -> Unit>?,
        callback: (Request) -> Unit
    ) {
        // With no list for this key, the request passes through unchanged.
        if (list == null) {
            callback(originRequest)
            return
        }
        fun loop(
            context: Context,
            request: Request,
            iterator: Iterator<((Context, Request) -> ((Request) -> Unit) -> Unit)>
        ) {
            // An empty list also lands here at once, so callback gets the original request.
            if (!iterator.hasNext()) {
                callback(request)
            } else {
                val interceptor: (Context, Request) -> ((Request) -> Unit) -> Unit = iterator.next()
                // The iterator is shared by all steps, so each continuation advances to the next
                // interceptor and does not restart the list.
                interceptor(context, request).invoke { next ->
                    loop(context, next, iterator)
                }
            }
        }
        loop(context, originRequest, list.iterator())
    }

    /**
     * Removal uses equality, and function instances compare by identity, so the exact instance
     * that was added must be passed.
     */
    fun addInterceptor(interceptor: (Context, Request) -> ((Request) -> Unit) -> Unit) {
        interceptors.add(interceptor)
    }

    fun removeInterceptor(interceptor: (Context, Request) -> ((Request) -> Unit) -> Unit) {
        interceptors.remove(interceptor)
    }

    /**
     * Creates the list for url on first use. Adding the same interceptor twice makes it run twice.
     */
    fun addInterceptor(
        url: String,
        interceptor: (Context, Request) -> ((Request) -> Unit) -> Unit
    ) {
        var list = urlInterceptors[url]
        if (list == null) {
            list = mutableListOf()
            urlInterceptors[url] = list
        }
        list.add(interceptor)
    }

    /**
     * Removes one occurrence. For a url with no list, an empty list is registered, and
     * loopInterceptors treats an empty list like no interceptors.
     */
    fun removeInterceptor(
        url: String,
        interceptor: (Context, Request) -> ((Request) -> Unit) -> Unit
    ) {
        var list = urlInterceptors[url]
        if (list == null) {
            list = mutableListOf()
            urlInterceptors[url] = list
        }
        list.remove(interceptor)
    }

    internal fun getUrlKey(url: String): String? {
        return kotlin.runCatching {
            if (url.contains("://")) {
                val uri = Uri.parse(url.split("?")[0])
                uri.path
            } else {
                url.split("?")[0]
            }
        }.getOrNull()
    }

    /**
     * Dispatches a full link by scheme and host and returns whether a screen was opened. When it
     * returns false it shows a toast and logs, and any exception is logged and turned into false.
     */
    private fun openPageByUrl(
        context: Context,
        url: String,
        params: Map<String, Any>? = null,
        requestCode: Int? = -1,
        exts: Map<String, Any>? = null
    ): Boolean {
        SproutLog.i("PageRouter", "openPageByUrl url = $url, params = $params")
        try {
            var isSuccess = false
            val uri = Uri.parse(url)
            if (uri.scheme == SPROUT_SCHEMA) {
                isSuccess = when (uri.host) {
                    FLUTTER_HOST -> {
                        // This return leaves the method at once, so the failure toast below is
                        // skipped for flutter links and the dispatcher's result is returned
                        // unchanged.
                        return FlutterDispatcher.dispatch(context, url, params, requestCode)
                    }
                    NATIVE_HOST -> {
                        // Under the native host, any path yields true, including paths that fall
                        // to the empty else branch.
                        when (uri.path) {
                            nativeSetting -> {
                                val intent = Intent(context, SetUpActivity::class.java)
                                // Starting an activity from a context that is not an Activity
                                // requires FLAG_ACTIVITY_NEW_TASK.
                                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                            homeStudy, homeCourse, homeDiscovery, homeParentCenter -> {
                                MainActivity.launch(context, uri.path)
                            }
                            infoDetection -> {
                                val intent = Intent(context, AppInfoActivity::class.java)
                                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(intent)
                            }
                            nativeGame -> {
                                // Requires an Activity context. With any other context the cast
                                // throws, and the catch below returns false.
                                GameActivity.dispatch(context as Activity, "eva")
                            }
                            else -> {
                            }
                        }
                        true
                    }
                    WEB_HOST -> {
                        // A String "url" entry in params wins over the link's url query parameter.
                        // Only values starting with http are opened; anything else returns false.
                        val webUrl = params?.get("url") as String? ?: uri.getQueryParameter("url")
                        if (webUrl != null && webUrl.startsWith("http")) {
                            WebActivityHelper.launch(webUrl, context)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            } else if (uri.scheme == HTTP_SCHEMA || uri.scheme == HTTPS_SCHEMA) {
                // Casts context to Activity as well, so other contexts end in the catch and return
                // false.
                WebActivityHelper.launch(uri.toString(), context as Activity)
                isSuccess = true
            }
            // Reached for unknown schemes, unknown sprout hosts and web links without an http url.
            if (!isSuccess) {
                ToastUtil.showShort(
                    context,
                    context.getString(R.string.unsupport_route_toast)
                )
                SproutLog.i(
                    "PageRouter",
                    "openNativePage router error, url = $url is not exist"
                )
            }
            return isSuccess
        } catch (exception: Exception) {
            SproutLog.e(
                "PageRouter",
                "openPageByUrl router error, message = ${exception.localizedMessage}",
                exception
            )
        }
        return false
    }

    /**
     * Public entry point. Its requestCode defaults to 0, whereas openPageByUrl defaults to -1.
     */
    fun openNativePage(
        context: Context,
        url: String,
        params: Map<String, Any>? = null,
        requestCode: Int? = 0,
        disableAutoClose: Boolean = false
    ): Boolean {
        return openNativePageReal(context, url, params, requestCode, disableAutoClose)
    }

    private fun openNativePageReal(
        context: Context,
        url: String,
        params: Map<String, Any>? = null,
        requestCode: Int? = 0,
        disableAutoClose: Boolean = false
    ): Boolean {
        SproutLog.i("PageRouter", "openNativePage url = $url")
        var isSuccess = false
        try {
            if (url.startsWith(SPROUT_SCHEMA_EX)) {
                val uri = Uri.parse(url)
                if (flutterRoutes.contains(uri.path!!) ||
                    nativeRoutes.contains(uri.path!!)
                ) {
                    // Query values are written after putAll, so they override params entries with
                    // the same key. A parameter with no value is stored as an empty string.
                    val exts = mutableMapOf<String, Any>()
                    if (params != null) {
                        exts.putAll(params)
                    }
                    if (uri.queryParameterNames != null) {
                        uri.queryParameterNames.forEach {
                            val value = uri.getQueryParameter(it) ?: ""
                            exts[it] = value
                        }
                    }
                    var if_url = url
                    if (url.contains("?")) {
                        val index = url.indexOf("?")
                        if_url = url.substring(0, index)
                    }
                    isSuccess = openPageByUrl(context, if_url, exts, requestCode)
                } else if (url.startsWith("sprout://flutter") ||
                    url.startsWith("sprout://web")
                ) {
                    // routes not registered locally are handed over as they are
                    return openPageByUrl(context, url, params, requestCode)
                } else {
                    ToastUtil.showShort(context, context.getString(R.string.unsupport_route_toast))
                    SproutLog.i("PageRouter", "openNativePage router error, url = $url is not exist")
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // disableAutoClose is used on this branch only.
                context.let {
                    WebActivityHelper.launch(url, it, disableAutoClose)
                    isSuccess = true
                }
            } else {
                var url_pref = url
                if (url.contains("?")) {
                    val index = url.indexOf("?")
                    url_pref = url.substring(0, index)
                }
                if (flutterRoutes.contains(url_pref)) {
                    isSuccess =
                        openPageByUrl(context, SPROUT_SCHEMA_EX + FLUTTER_HOST + url, params, requestCode)
                } else if (nativeRoutes.contains(url_pref)) {
                    isSuccess =
                        openPageByUrl(context, SPROUT_SCHEMA_EX + NATIVE_HOST + url, params, requestCode)
                } else {
                    ToastUtil.showShort(context, context.getString(R.string.unsupport_route_toast))
                    SproutLog.i("PageRouter", "openNativePage router error, url = $url is not exist")
                }
            }
        } catch (exception: Exception) {
            // Any exception, including one from a malformed link, ends with the toast and a false
            // result.
            ToastUtil.showShort(context, context.getString(R.string.unsupport_route_toast))
            SproutLog.e(
                "PageRouter",
                "openNativePage router error, message = ${exception.localizedMessage}",
                exception
            )
        }
        return isSuccess
    }

    /**
     * When params is null, the builder keeps its initial empty map.
     */
    fun buildFlutterIntent(
        context: Context,
        pageName: String,
        params: Map<String, Any>? = null,
        isLandscape: Boolean = false
    ): Intent {
        // One Flutter container serves both orientations; the builder carries the orientation.
        return SproutBoostFlutterActivity
            .createEngineIntentBuilder()
            .setUrl(pageName)
            .setLandscape(isLandscape)
            .setParams(params)
            .build(context)
    }
}
