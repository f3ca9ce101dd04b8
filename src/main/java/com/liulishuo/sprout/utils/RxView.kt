/*
 * Throttles clicks on a view. setOnClickTime wraps the view's click listener in an Observable,
 * keeps only the first click in each throttle window and runs the action on it.
 */
package com.liulishuo.sprout.utils

import android.view.View
import com.liulishuo.thanos.user.behavior.HookActionEvent
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.annotations.NonNull
import java.util.concurrent.TimeUnit

object RxView {

  fun setOnClickTime(
    action: (view: View) -> Unit,
    view: View,
    throttleMs: Long
  ) {
    // For example, with throttleMs 500, clicks at 0, 200 and 600 ms run the action at 0 and 600.
    // Errors are swallowed by the empty handler.
    clickObservable(view)
        .throttleFirst(throttleMs, TimeUnit.MILLISECONDS)
        .subscribe({ action(it) }, {})
  }

  private fun clickObservable(view: View): Observable<View> {
    return Observable.create(
        ViewClickOnSubscribe(
            view
        )
    )
  }


  private class ViewClickOnSubscribe constructor(private val view: View) :
      ObservableOnSubscribe<View> {
    override fun subscribe(@NonNull emitter: ObservableEmitter<View>) {
      // Subscribing replaces any click listener already on the view. The two tracking calls run on
      // every click, including clicks dropped by throttling or made after disposal.
      view.setOnClickListener { clicked ->
        if (!emitter.isDisposed)
          emitter.onNext(view)
        HookActionEvent.trackViewClick(clicked)
        SensorsDataAutoTrackHelper.trackViewOnClick(clicked)
      }
    }
  }
}
