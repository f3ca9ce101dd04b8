/*
 * Declares the binding type for the item_learned_phonics_milestone layout, holding its title view
 * and the bindable controller that a subclass writes into the views. The inflate overloads build
 * the layout and binding together, and bind wraps a view already inflated from this layout. The
 * overloads without a component use DataBindingUtil's default component.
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
import com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController;

public abstract class ItemLearnedPhonicsMilestoneBinding extends ViewDataBinding {
  @NonNull
  public final TextView titleText;

  @Bindable
  protected HistoryPhonicsMilestoneItemController mcontroller;

  /**
   * _localFieldCount is the number of observable fields the base class tracks; the subclass passes
   * 0.
   */
  protected ItemLearnedPhonicsMilestoneBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
  }

  public abstract void setController(@Nullable HistoryPhonicsMilestoneItemController controller);

  @Nullable
  public HistoryPhonicsMilestoneItemController getController() {
    return mcontroller;
  }

  @NonNull
  public static ItemLearnedPhonicsMilestoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the row is added to root; with false, root only shapes its layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedPhonicsMilestoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the milestone layout and returns the binding made for its root view, using
    // component for binding adapters.
    return ViewDataBinding.<ItemLearnedPhonicsMilestoneBinding>inflateInternal(inflater, R.layout.item_learned_phonics_milestone, root, attachToRoot, component);
  }

  @NonNull
  public static ItemLearnedPhonicsMilestoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedPhonicsMilestoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, layout parameters on the layout's root element are not resolved against a
    // container.
    return ViewDataBinding.<ItemLearnedPhonicsMilestoneBinding>inflateInternal(inflater, R.layout.item_learned_phonics_milestone, null, false, component);
  }

  public static ItemLearnedPhonicsMilestoneBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemLearnedPhonicsMilestoneBinding bind(@NonNull View view,
      @Nullable Object component) {
    // view should be the root of this layout; the binding found for the layout id is cast to this
    // type.
    return (ItemLearnedPhonicsMilestoneBinding)bind(component, view, R.layout.item_learned_phonics_milestone);
  }
}
