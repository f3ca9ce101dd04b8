/*
 * Base binding for the learned-unit list item layout. It holds the title view and a bindable
 * HistoryAixUnitItemController, with static factories that inflate item_learned_aix_unit or wrap
 * an existing view. setController is abstract, so storing the controller and scheduling the rebind
 * are left to the concrete subclass.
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
import com.liulishuo.sprout.homepage.home.history_course.HistoryAixUnitItemController;

public abstract class ItemLearnedAixUnitBinding extends ViewDataBinding {
  @Bindable
  protected HistoryAixUnitItemController mController;

  @NonNull
  public final TextView titleText;

  /**
   * Only the title view is passed in; no other view of the layout is exposed as a field.
   */
  protected ItemLearnedAixUnitBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
  }

  /**
   * The implementation is responsible for assigning mController and requesting a rebind.
   */
  public abstract void setController(@Nullable HistoryAixUnitItemController controller);

  @Nullable
  public HistoryAixUnitItemController getController() {
    // Null until setController has been called.
    return mController;
  }

  @NonNull
  public static ItemLearnedAixUnitBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the default component and inflates with no parent, unattached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedAixUnitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemLearnedAixUnitBinding>inflateInternal(inflater, R.layout.item_learned_aix_unit, null, false, component);
  }

  @NonNull
  public static ItemLearnedAixUnitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedAixUnitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated row is added to root; with false, root is used only to
    // generate layout params.
    return ViewDataBinding.<ItemLearnedAixUnitBinding>inflateInternal(inflater, R.layout.item_learned_aix_unit, root, attachToRoot, component);
  }

  public static ItemLearnedAixUnitBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemLearnedAixUnitBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding by the item_learned_aix_unit layout id; the cast assumes view was
    // inflated from that layout.
    return (ItemLearnedAixUnitBinding)bind(component, view, R.layout.item_learned_aix_unit);
  }
}
