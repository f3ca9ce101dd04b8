/*
 * One-off events a view model sends to its page: toasts, navigation and analytics tracking. The
 * page passes each one to handle, which acts on it through the given activity. A detail page link
 * opens through the extra-class interceptor when its id and title are both strings. Otherwise it
 * opens through the page router, with the null params dropped.
 */
package com.liulishuo.sprout.mvi

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.liulishuo.sprout.adapter.NavigateType
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.flutter.PagerRouteExtraClassInterceptor
import com.liulishuo.sprout.sensorsdata.event.SensorEvent
import com.liulishuo.sprout.sensorsdata.event.SensorsDevaEvent
import com.liulishuo.sprout.sensorsdata.event.SensorsPositionEvent

sealed class CommonSideEffect : SideEffect() {

    data class ShowToast(val message: String) : CommonSideEffect()

    data class Navigate(
        val type: NavigateType,
        val page: String,
        val params: String = ""
    ) : CommonSideEffect()

    data class NavigateToPageRouter(
        val url: String,
        val params: Map<String, Any?>? = null,
        val requestCode: Int? = 0
    ) : CommonSideEffect()

    sealed class Track: CommonSideEffect() {
        data class Sensor(val event: SensorEvent): Track()
        data class SensorDeva(val event: SensorsDevaEvent): Track()
        data class SensorPosition(val event: SensorsPositionEvent): Track()
    }

    companion object {
        /**
         * Always returns true, and each subtype of this sealed class has its own branch.
         */
        fun handle(activity: Activity, sideEffect: CommonSideEffect): Boolean {
            when (sideEffect) {
                is Navigate -> {
                    sideEffect.type.launch(activity, sideEffect.page, sideEffect.params)
                }
                is ShowToast -> {
                    Toast.makeText(activity, sideEffect.message, Toast.LENGTH_SHORT).show()
                }
                is NavigateToPageRouter -> {
                    // Both the full scheme link and the bare path count as the detail page. A
                    // non-AppCompat activity goes to the plain router below.
                    if ((sideEffect.url == "sprout://flutter/DiscoverPage/Detail" || sideEffect.url == "/DiscoverPage/Detail")
                        && activity is AppCompatActivity
                    ) {
                        // Waits until the activity is at least created, so the page opens from a
                        // live lifecycle. The launch is cancelled if the activity is destroyed
                        // first.
                        activity.lifecycleScope.launchWhenCreated {
                            val id = sideEffect.params?.get("id")
                            val title = sideEffect.params?.get("title")
                            // For example, an id of "12" with a title of "Cats" opens the extra
                            // class. A missing or numeric id or title falls back to the router.
                            if (id is String && title is String) {
                                PagerRouteExtraClassInterceptor.openExtraClass(activity, id, title)
                            }else {
                                PageRouter.openNativePage(activity, sideEffect.url, sideEffect.params?.withoutNulls(), sideEffect.requestCode)
                            }
                        }
                    } else {
                        PageRouter.openNativePage(activity, sideEffect.url, sideEffect.params?.withoutNulls(), sideEffect.requestCode)
                    }
                }
                is Track.Sensor -> {
                    sideEffect.event.track()
                }
                is Track.SensorDeva  -> {
                    sideEffect.event.track()
                }
                is Track.SensorPosition -> {
                    sideEffect.event.track()
                }
            }
            return true
        }
    }
}

/** The router takes no null values: entries without a value are left out. */
private fun Map<String, Any?>.withoutNulls(): Map<String, Any> =
    entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
