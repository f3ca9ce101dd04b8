/*
 * Typed binding for the fragment_history_course layout, exposing its root FrameLayout and holding
 * a HistoryCourseViewModel in mViewModel. setViewModel is left to the concrete subclass, and
 * getViewModel returns the stored model, which is null until one is set. Every inflate and bind
 * overload ends in inflateInternal or the base bind with this layout id, using DataBindingUtil's
 * default component unless one is passed.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel;

public abstract class FragmentHistoryCourseBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout rootFrameLayout;

  @Bindable
  protected HistoryCourseViewModel mViewModel;

  protected FragmentHistoryCourseBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout rootFrameLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootFrameLayout = rootFrameLayout;
  }

  public abstract void setViewModel(@Nullable HistoryCourseViewModel viewModel);

  @Nullable
  public HistoryCourseViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentHistoryCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root may be null; attachToRoot decides whether the inflated tree is added to it.
    return ViewDataBinding.<FragmentHistoryCourseBinding>inflateInternal(inflater, R.layout.fragment_history_course, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHistoryCourseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the caller adds the root view where it needs it.
    return ViewDataBinding.<FragmentHistoryCourseBinding>inflateInternal(inflater, R.layout.fragment_history_course, null, false, component);
  }

  public static FragmentHistoryCourseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentHistoryCourseBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the base bind lookup to this type for a view already inflated from this layout.
    return (FragmentHistoryCourseBinding)bind(component, view, R.layout.fragment_history_course);
  }
}
