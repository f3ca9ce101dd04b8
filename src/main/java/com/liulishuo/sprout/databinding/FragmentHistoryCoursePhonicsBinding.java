/*
 * Declares the binding type for the fragment_history_course_phonics layout. It holds an expandable
 * list, a title TextView and a request TextView as public fields, plus a bindable
 * HistoryCoursePhonicsViewModel whose setter a subclass supplies. Every static inflate and bind
 * method ends in ViewDataBinding.inflateInternal or bind with that layout id, and the overloads
 * without a component argument pass DataBindingUtil's default component.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.history_course.HistoryCoursePhonicsViewModel;

public abstract class FragmentHistoryCoursePhonicsBinding extends ViewDataBinding {
    @NonNull
    public final ExpandableListView mList;
    @NonNull
    public final TextView mTitleText;
    @NonNull
    public final TextView mRequestButton;
    @Bindable
    protected HistoryCoursePhonicsViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable fields a subclass watches; the three views are
     * already looked up by the caller and stay fixed once assigned.
     */
    protected FragmentHistoryCoursePhonicsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ExpandableListView mList, TextView mTitleText, TextView mRequestButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mList = mList;
        this.mTitleText = mTitleText;
        this.mRequestButton = mRequestButton;
    }
    /**
     * A subclass stores the model in mViewModel and schedules a rebind; getViewModel only returns
     * that field, possibly null.
     */
    public abstract void setViewModel(@Nullable HistoryCoursePhonicsViewModel viewModel);
    @Nullable
    public HistoryCoursePhonicsViewModel getViewModel() {
        return mViewModel;
    }
    @NonNull
    public static FragmentHistoryCoursePhonicsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static FragmentHistoryCoursePhonicsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentHistoryCoursePhonicsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_history_course_phonics, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentHistoryCoursePhonicsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static FragmentHistoryCoursePhonicsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the view is inflated detached.
        return (FragmentHistoryCoursePhonicsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_history_course_phonics, null, false, component);
    }
    /**
     * Wraps a view already inflated from this layout instead of inflating a new one.
     */
    public static FragmentHistoryCoursePhonicsBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentHistoryCoursePhonicsBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentHistoryCoursePhonicsBinding)bind(component, view, com.liulishuo.sprout.R.layout.fragment_history_course_phonics);
    }
}
