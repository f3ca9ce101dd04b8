/*
 * Declares the binding for the today-course training item layout and pairs that layout with an
 * ItemTodayCourseMainTrainingController. Static factories either inflate
 * item_today_course_main_training or wrap an existing view through the data binding library. A
 * subclass supplies setController to push controller state into the views. Only contentLayout is
 * exposed as a typed view reference, and the controller field is shared with that subclass.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainTrainingController;

public abstract class ItemTodayCourseMainTrainingBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout contentLayout;

  @Bindable
  protected ItemTodayCourseMainTrainingController controller;

  /**
   * Stores the contentLayout view that the subclass has already located in the inflated hierarchy.
   */
  protected ItemTodayCourseMainTrainingBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout contentLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentLayout = contentLayout;
  }

  public abstract void setController(@Nullable ItemTodayCourseMainTrainingController controller);

  @Nullable
  public ItemTodayCourseMainTrainingController getController() {
    // Returns the controller field, which stays null until a subclass assigns it.
    return controller;
  }

  @NonNull
  public static ItemTodayCourseMainTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; the deprecated overload below accepts an explicit one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemTodayCourseMainTrainingBinding>inflateInternal(inflater, R.layout.item_today_course_main_training, root, attachToRoot, component);
  }

  @NonNull
  public static ItemTodayCourseMainTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached with no parent, so the caller must add the returned view to a container.
    return ViewDataBinding.<ItemTodayCourseMainTrainingBinding>inflateInternal(inflater, R.layout.item_today_course_main_training, null, false, component);
  }

  public static ItemTodayCourseMainTrainingBinding bindView(@NonNull View view) {
    // Although it calls an overload named inflate, this binds the given view instead of creating a
    // new one.
    return inflate(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemTodayCourseMainTrainingBinding inflate(@NonNull View view,
      @Nullable Object component) {
    return (ItemTodayCourseMainTrainingBinding)bind(component, view, R.layout.item_today_course_main_training);
  }
}
