/*
 * Declares the typed binding for the child row of today's main training. It holds the row's
 * controller and no view fields, and its static factories either inflate
 * item_today_course_main_training_child or bind an already inflated view, each returning a binding
 * of this type.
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
import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainTrainingChildController;
import java.lang.Deprecated;
import java.lang.Object;

/**
 * Binding for item_today_course_main_training_child, as the data binding compiler writes it (the
 * tree lacked it). ItemTodayCourseMainTrainingChildController inflates this layout through
 * DataBindingUtil and sets itself as the controller variable.
 */
public abstract class ItemTodayCourseMainTrainingChildBinding extends ViewDataBinding {
  /**
   * Assigned by the implementation's setController, which also sets a dirty bit and requests a
   * rebind; getController returns the last value, possibly null.
   */
  @Bindable
  protected ItemTodayCourseMainTrainingChildController mController;

  protected ItemTodayCourseMainTrainingChildBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    // _localFieldCount is the number of observed fields; the child implementation passes 0.
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setController(@Nullable ItemTodayCourseMainTrainingChildController controller);

  @Nullable
  public ItemTodayCourseMainTrainingChildController getController() {
    return mController;
  }

  @NonNull
  public static ItemTodayCourseMainTrainingChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemTodayCourseMainTrainingChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root gives the inflated view its layout params, and the view is added to root only when
    // attachToRoot is true.
    return ViewDataBinding.<ItemTodayCourseMainTrainingChildBinding>inflateInternal(inflater, R.layout.item_today_course_main_training_child, root, attachToRoot, component);
  }

  @NonNull
  public static ItemTodayCourseMainTrainingChildBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemTodayCourseMainTrainingChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent the root's layout params are not applied, and the view stays detached.
    return ViewDataBinding.<ItemTodayCourseMainTrainingChildBinding>inflateInternal(inflater, R.layout.item_today_course_main_training_child, null, false, component);
  }

  public static ItemTodayCourseMainTrainingChildBinding bind(@NonNull View view) {
    // Falls back to the default binding component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemTodayCourseMainTrainingChildBinding bind(@NonNull View view,
      @Nullable Object component) {
    // view must be the root of an item_today_course_main_training_child layout for the cast to
    // hold.
    return (ItemTodayCourseMainTrainingChildBinding)bind(component, view, R.layout.item_today_course_main_training_child);
  }
}
