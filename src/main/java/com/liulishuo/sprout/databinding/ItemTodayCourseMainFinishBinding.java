/*
 * Binds the finished variant of the today-course item layout to the same
 * ItemTodayCourseMainController type used by the main item. Static factories inflate
 * item_today_course_main_finish or wrap an existing view through the data binding library. The
 * subclass implements setController to refresh the views. Only tagText is exposed as a typed view,
 * and the controller field is shared with the subclass for use while binding.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainController;

public abstract class ItemTodayCourseMainFinishBinding extends ViewDataBinding {
  @NonNull
  public final TextView tagText;

  @Bindable
  protected ItemTodayCourseMainController controller;

  /**
   * Receives the tagText view already located by the subclass; the other views stay private to the
   * subclass.
   */
  protected ItemTodayCourseMainFinishBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tagText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tagText = tagText;
  }

  public abstract void setController(@Nullable ItemTodayCourseMainController controller);

  @Nullable
  public ItemTodayCourseMainController getController() {
    return controller;
  }

  @NonNull
  public static ItemTodayCourseMainFinishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainFinishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemTodayCourseMainFinishBinding>inflateInternal(inflater, R.layout.item_today_course_main_finish, root, attachToRoot, component);
  }

  @NonNull
  public static ItemTodayCourseMainFinishBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainFinishBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, leaving placement of the returned view to the
    // caller.
    return ViewDataBinding.<ItemTodayCourseMainFinishBinding>inflateInternal(inflater, R.layout.item_today_course_main_finish, null, false, component);
  }

  public static ItemTodayCourseMainFinishBinding bindView(@NonNull View view) {
    // Delegates to the View-taking overload named inflate, which binds the given view rather than
    // inflating a new one.
    return inflate(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemTodayCourseMainFinishBinding inflate(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes view is the root of an item_today_course_main_finish layout.
    return (ItemTodayCourseMainFinishBinding)bind(component, view, R.layout.item_today_course_main_finish);
  }
}
