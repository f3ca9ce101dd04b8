/*
 * Typed binding for the fragment_history_course_aix layout, exposing its expandable list and two
 * text views and holding a HistoryCourseAixViewModel variable. The concrete subclass implements
 * setViewModel and decides what each view shows; getViewModel returns whatever was last set. The
 * static inflate and bind overloads all resolve to inflateInternal or the base bind with this
 * layout id, filling in DataBindingUtil's default component when none is given.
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
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.history_course.HistoryCourseAixViewModel;

public abstract class FragmentHistoryCourseAixBinding extends ViewDataBinding {
  @NonNull
  public final ExpandableListView expandableList;

  @NonNull
  public final TextView tips1Text;

  @NonNull
  public final TextView requestText;

  /**
   * Null until setViewModel is called; the subclass announces each change under BR.viewModel.
   */
  @Bindable
  protected HistoryCourseAixViewModel viewModel;

  protected FragmentHistoryCourseAixBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ExpandableListView expandableList, TextView tips1Text,
      TextView requestText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.expandableList = expandableList;
    this.tips1Text = tips1Text;
    this.requestText = requestText;
  }

  /**
   * Implementations store the model and schedule a rebind.
   */
  public abstract void setViewModel(@Nullable HistoryCourseAixViewModel viewModel);

  @Nullable
  public HistoryCourseAixViewModel getViewModel() {
    return viewModel;
  }

  @NonNull
  public static FragmentHistoryCourseAixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryCourseAixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot decides whether the inflated tree is added to root.
    return ViewDataBinding.<FragmentHistoryCourseAixBinding>inflateInternal(inflater, R.layout.fragment_history_course_aix, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHistoryCourseAixBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryCourseAixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentHistoryCourseAixBinding>inflateInternal(inflater, R.layout.fragment_history_course_aix, null, false, component);
  }

  public static FragmentHistoryCourseAixBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentHistoryCourseAixBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up the binding for a view already inflated from this layout and casts it to this type.
    return (FragmentHistoryCourseAixBinding)bind(component, view, R.layout.fragment_history_course_aix);
  }
}
