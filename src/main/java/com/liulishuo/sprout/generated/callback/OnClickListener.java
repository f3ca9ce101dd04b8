/*
 * Click listener that reports its fixed index and the clicked view to a shared Listener, then
 * passes the click to two tracking helpers.
 */
package com.liulishuo.sprout.generated.callback;

import android.view.View;

import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public final class OnClickListener implements View.OnClickListener {
    final Listener listener;
    /**
     * Lets one Listener tell apart the views it is attached to.
     */
    final int index;

    public OnClickListener(Listener listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // The app callback runs first; if it throws, neither tracking call runs.
        listener.onItemClick(index, view);
        HookActionEvent.INSTANCE.trackViewClick(view);
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public interface Listener {
        void onItemClick(int position, View v);
    }
}
