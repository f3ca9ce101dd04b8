/*
 * Declares the typed binding for fragment_course_guide. It holds the course list view and the
 * course guide view model, and its static factories either inflate the layout or attach to an
 * already inflated view, each returning a binding of this type.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.courseGuide.CourseGuideViewModel;
import java.lang.Deprecated;
import java.lang.Object;

/**
 * Binding for fragment_course_guide, as the data binding compiler writes it (the tree lacked it;
 * CourseGuideFragment uses it). It exposes the course list and takes the guide's view model,
 * whose guideText the layout shows.
 */
public abstract class FragmentCourseGuideBinding extends ViewDataBinding {
  /**
   * Assigned once in the constructor from the views the implementation finds by id, so it is
   * non-null for the binding's lifetime.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Set only through setViewModel in the implementation, which also marks the binding dirty.
   * getViewModel returns it as last set, possibly null.
   */
  @Bindable
  protected CourseGuideViewModel mViewModel;

  /**
   * _localFieldCount is the number of observed fields the subclass tracks; the course guide
   * implementation passes 1, for its guideText LiveData.
   */
  protected FragmentCourseGuideBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  public abstract void setViewModel(@Nullable CourseGuideViewModel viewModel);

  @Nullable
  public CourseGuideViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentCourseGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to the process-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCourseGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout params for the inflated view, and the view is added to root only when
    // attachToRoot is true.
    return ViewDataBinding.<FragmentCourseGuideBinding>inflateInternal(inflater, R.layout.fragment_course_guide, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCourseGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCourseGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the layout root's own layout params are not applied and the view is never
    // attached.
    return ViewDataBinding.<FragmentCourseGuideBinding>inflateInternal(inflater, R.layout.fragment_course_guide, null, false, component);
  }

  public static FragmentCourseGuideBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCourseGuideBinding bind(@NonNull View view, @Nullable Object component) {
    // view must be the root of a fragment_course_guide layout for the cast to this type to hold.
    return (FragmentCourseGuideBinding)bind(component, view, R.layout.fragment_course_guide);
  }
}
