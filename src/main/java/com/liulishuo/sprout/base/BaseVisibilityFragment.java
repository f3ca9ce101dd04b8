/*
 * Works out whether a fragment is truly showing by requiring three things at once: its parent of
 * the same type is visible (or, with no such parent, this fragment is started), isVisible() holds,
 * and the user-visible hint is set. Lifecycle, hidden, hint and view attach events each trigger a
 * recheck, and each flip is pushed to the single registered listener. Nested fragments of this
 * type register as their parent's listener, so a parent's change cascades down. Lifecycle
 * callbacks also forward to the FragmentTrackHelper analytics hooks.
 */
package com.liulishuo.sprout.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class BaseVisibilityFragment extends Fragment implements View.OnAttachStateChangeListener, OnFragmentVisibilityChangedListener {
    private BaseVisibilityFragment parentVisibilityFragment;
    /**
     * Holds one listener only; a later setVisibilityListener call replaces the earlier one.
     */
    private OnFragmentVisibilityChangedListener visibilityListener;
    private boolean started = false;
    private boolean mVisible = false;

    public void setVisibilityListener(OnFragmentVisibilityChangedListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (null != parent && parent instanceof BaseVisibilityFragment) {
            parentVisibilityFragment = (BaseVisibilityFragment) parent;
            // The parent's single slot means that, with several nested children attached, only the
            // last to attach hears the parent's changes.
            parentVisibilityFragment.setVisibilityListener(this);
        }
        updateVisibility(true);
    }

    @Override
    public void onDetach() {
        if (null != parentVisibilityFragment) {
            parentVisibilityFragment.setVisibilityListener(null);
        }
        super.onDetach();
        updateVisibility(false);
        parentVisibilityFragment = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        setStarted(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setStarted(false);
    }

    /**
     * Started state stands in for parent visibility when no parent of this type exists, so onStart
     * and onStop drive top-level fragments.
     */
    protected void setStarted(boolean started) {
        this.started = started;
        updateVisibility(started);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        updateVisibility(visible);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.addOnAttachStateChangeListener(this);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisibility(!hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibility(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        updateVisibility(true);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Unregisters at once, so a later reattach of this same view is not reported.
        v.removeOnAttachStateChangeListener(this);
        updateVisibility(false);
    }

    /**
     * The argument is only a gate: the result comes from re-reading the three conditions. E.g. not
     * yet started with no parent, onAttach calls this with true while mVisible is false, computes
     * false and stays silent; a later onStart repeats with true and, if the fragment is shown and
     * hinted, flips to true and notifies.
     */
    private void updateVisibility(boolean visibleHint) {
        if (visibleHint == mVisible) { // already in the requested state
            return;
        }
        final boolean parentVisible = parentVisibilityFragment == null ? started : parentVisibilityFragment.isVisibleToUser();
        final boolean selfVisible = super.isVisible();
        final boolean userVisibleHint = getUserVisibleHint();
        final boolean visible = parentVisible && selfVisible && userVisibleHint;
        if (visible != mVisible) {
            mVisible = visible;
            this.notifyVisibilityChanged(mVisible);
        }
    }

    protected void notifyVisibilityChanged(boolean visible) {
        if (null != visibilityListener) {
            visibilityListener.onVisibilityChanged(visible);
        }
    }

    public boolean isVisibleToUser() {
        return mVisible;
    }

    @Override
    @SensorsDataInstrumented
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

}
