/*
 * Decides whether opening a discover detail entry should show the extension course detail page or
 * the ordinary detail route. The decision always rests on two parallel calls to ExtraClassAPI, one
 * for the course and one for the user's existing lesson. A course with sellType 1 that the user
 * does not own, and that has no ongoing fission activity, goes to the extension page. Every other
 * course uses the ordinary route. init applies this as a PageRouter interceptor with a timeout.
 * openExtraClass applies it directly behind a loading dialog, and it also lets valid VIP users go
 * straight to the ordinary route.
 */
package com.liulishuo.sprout.flutter

import android.content.Context
import android.net.Uri
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.datasource.UserPackageRepository
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.dismissDialog
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.LoadingDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.http.GET
import retrofit2.http.Query

object PagerRouteExtraClassInterceptor {

    private const val TAG = "PagerRouteExtraClassInterceptor"

    fun init() {
        // The interceptor returns a function that takes the callback. Every path ends by handing
        // one request to callback on the main thread: the rewritten request, or the original one
        // after a timeout, an ordinary result or an exception.
        PageRouter.addInterceptor("/DiscoverPage/Detail") { _, request ->
            { callback ->
                GlobalScope.launch(CoroutineExceptionHandler { _, exception ->
                    GlobalScope.launch {
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            SproutLog.e(TAG, "try error", exception)
                            SproutLog.i(TAG, "do origin by exception")
                            callback(request)
                        }
                    }
                }) {
                    // If the two calls take longer than 2000 ms, the block yields null. The elvis
                    // below logs this and leaves null, so the original request is used.
                    val newLocationRequest = withTimeoutOrNull(2000) {
                        val uri = Uri.parse(request.url)
                        // The URL query wins over params, and the fallback is an empty string. For
                        // example, a URL ending in "?id=42" gives "42" whatever params holds.
                        val id = uri.getQueryParameter("id") ?: request.params?.get("id")?.toString() ?: ""
                        val title = uri.getQueryParameter("title") ?: request.params?.get("title")?.toString()
                        ?: ""
                        val api = Api.createServiceForUrl(ExtraClassAPI::class.java)
                        // Both requests run at the same time, so the total wait is the slower of
                        // the two. A failure in either one ends the block through the exception
                        // handler.
                        val courseResult = async { api.fetchCourse(id) }
                        val activityResult = async { api.fetchExistLesson(id) }
                        val courseResultValue = courseResult.await()
                        val activityResultValue = activityResult.await()
                        SproutLog.i(TAG, "course $courseResultValue")
                        SproutLog.i(TAG, "existLesson $activityResultValue")
                        // Example: sellType 1, hasCourse false and fissionActivities null give
                        // ongoing == null, so the request is redirected. hasCourse true keeps the
                        // original request.
                        if (courseResultValue.course.sellType == 1 && !activityResultValue.hasCourse) {
                            val ongoing =
                                activityResultValue.fissionActivities?.firstOrNull { fission -> fission.existOngoing }
                            if (ongoing == null) {
                                // requestCode and exts are copied from the incoming request. The
                                // lesson id goes both into the URL as lessonId and into params.
                                return@withTimeoutOrNull PageRouter.Request(
                                    url = SproutAppConfig.Route.getExtensionCourseDetailUrl() + "?lessonId=$id",
                                    params = mapOf(
                                        "id" to id,
                                        "title" to title
                                    ),
                                    requestCode = request.requestCode,
                                    exts = request.exts
                                )
                            } else {
                                SproutLog.i(TAG, "do origin")
                                return@withTimeoutOrNull request
                            }
                        }
                        SproutLog.i(TAG, "do origin")
                        return@withTimeoutOrNull request
                    } ?: kotlin.run {
                        SproutLog.i(TAG, "do origin by timeout")
                        null
                    }
                    withContext(kotlinx.coroutines.Dispatchers.Main) {
                        callback(newLocationRequest ?: request)
                    }
                }
            }
        }
    }

    /**
     * 查看额外课程课
     */
    suspend fun openExtraClass(
        context: Context,
        id: String,
        title: String,
        block: (() -> Unit)? = null
    ) {
        coroutineScope {
            val loadJob = launch {
                runCatching {
                    val api = Api.createServiceForUrl(ExtraClassAPI::class.java)
                    // Each call is wrapped in its own runCatching, so one failing call does not
                    // cancel the other. A failure turns into null and becomes the RuntimeException
                    // below, which the outer runCatching logs, and then no page opens.
                    val courseResult = async { runCatching { api.fetchCourse(id) } }
                    val activityResult = async { runCatching { api.fetchExistLesson(id) } }
                    val courseResultValue = courseResult.await().getOrNull()
                    val activityResultValue = activityResult.await().getOrNull()
                    if (courseResultValue == null || activityResultValue == null) {
                        throw RuntimeException("api error course = $courseResultValue existLesson =$activityResultValue")
                    } else {
                        fun openDetail() {
                            PageRouter.openNativePage(
                                context,
                                "/DiscoverPage/Detail",
                                params = mutableMapOf(
                                    "id" to id,
                                    "title" to title
                                )
                            )
                        }
                        // This check only runs for VIP courses. isVip == true treats a null
                        // package or a null extensionCourse as not VIP.
                        val courseVip = courseResultValue.course.vip
                        if (courseVip) {
                            val isVip =
                                UserPackageRepository.getPackage(false)?.extensionCourse?.isValid()
                            if (isVip == true) {
                                openDetail()
                                // Leaving runCatching here skips the sellType rule, so valid VIP
                                // users always get the ordinary detail route.
                                return@runCatching
                            }
                        }
                        // This uses the same rule as the interceptor in init: an ongoing fission
                        // activity keeps the ordinary detail route.
                        if (courseResultValue.course.sellType == 1 && !activityResultValue.hasCourse) {
                            val ongoing = activityResultValue.fissionActivities?.firstOrNull { fission -> fission.existOngoing }
                            if (ongoing != null) {
                                openDetail()
                            } else {
                                PageRouter.openNativePage(context, SproutAppConfig.Route.getExtensionCourseDetailUrl() + "?lessonId=$id", params = mapOf(
                                    "id" to id,
                                    "title" to title
                                ))
                            }
                        } else {
                            openDetail()
                        }
                    }
                }.exceptionOrNull()?.let {
                    SproutLog.e(TAG, "openExtraClass error $id $title", it)
                }
            }
            // The dialog is created and shown on Main. Cancelling it cancels loadJob, so the join
            // below returns early.
            var dialog: LoadingDialog? = null
            withContext(Dispatchers.Main) {
                dialog = LoadingDialog(context).apply {
                    setOnCancelListener {
                        loadJob.cancel(CancellationException("user dismiss"))
                    }
                    this.showDialog()
                }
            }
            // Once loading finishes, fails or is cancelled, the dialog is dismissed and block runs
            // on Main in every case.
            loadJob.join()
            withContext(Dispatchers.Main) {
                dialog?.dismissDialog()
                block?.invoke()
            }

        }

    }

    /**
     * These are the response shapes of the two endpoints. Only sellType, vip, hasCourse and
     * existOngoing are read by the routing rule.
     */
    private data class CourseWrap(val course: Course) : SPKeepable

    private data class Course(val sellType: Int, val vip: Boolean = false) : SPKeepable

    private data class ExistLesson(
        val hasCourse: Boolean,
        val fissionActivities: List<ExistLessonFissionActivities>?
    ) : SPKeepable

    private data class ExistLessonFissionActivities(
        val fissionActivityId: String,
        val existOngoing: Boolean
    ) : SPKeepable

    /**
     * Both endpoints send the lesson id as the lessonId query parameter.
     */
    private interface ExtraClassAPI {

        @GET("/api/fission/lingokids/extension_course/course")
        suspend fun fetchCourse(@Query("lessonId") lessonId: String): CourseWrap

        @GET("/api/fission/lingokids/extension_course/exist_lesson")
        suspend fun fetchExistLesson(@Query("lessonId") lessonId: String): ExistLesson

    }
}
