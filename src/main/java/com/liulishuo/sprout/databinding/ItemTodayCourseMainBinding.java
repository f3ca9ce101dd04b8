/*
 * Binds the today-course main item layout to an ItemTodayCourseMainController. Callers get an
 * instance from the static inflate or bindView factories, which hand the layout resource to the
 * data binding library. They then pass a controller through setController, whose subclass
 * implementation decides how the views are refreshed. Only tagText and container are exposed as
 * typed view references, and the controller field is shared with the subclass that reads it while
 * binding.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainController;

public abstract class ItemTodayCourseMainBinding extends ViewDataBinding {
  @NonNull
  public final TextView tagText;

  @NonNull
  public final FrameLayout container;

  @Bindable
  protected ItemTodayCourseMainController controller;

  /**
   * Receives the tagText and container views that the subclass has already located, and passes
   * _localFieldCount straight to ViewDataBinding.
   */
  protected ItemTodayCourseMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tagText, FrameLayout container) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tagText = tagText;
    this.container = container;
  }

  public abstract void setController(@Nullable ItemTodayCourseMainController controller);

  @Nullable
  public ItemTodayCourseMainController getController() {
    return controller;
  }

  @NonNull
  public static ItemTodayCourseMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root. If root is null, attachToRoot has
    // no effect and no parent layout params are applied.
    return ViewDataBinding.<ItemTodayCourseMainBinding>inflateInternal(inflater, R.layout.item_today_course_main, root, attachToRoot, component);
  }

  @NonNull
  public static ItemTodayCourseMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTodayCourseMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a container.
    return ViewDataBinding.<ItemTodayCourseMainBinding>inflateInternal(inflater, R.layout.item_today_course_main, null, false, component);
  }

  public static ItemTodayCourseMainBinding bindView(@NonNull View view) {
    return bindView(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemTodayCourseMainBinding bindView(@NonNull View view, @Nullable Object component) {
    // The cast assumes view was inflated from item_today_course_main.
    return (ItemTodayCourseMainBinding)bind(component, view, R.layout.item_today_course_main);
  }
}
