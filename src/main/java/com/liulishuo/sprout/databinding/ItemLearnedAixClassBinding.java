/*
 * Base binding for the learned-class list item layout. It holds the cover image and title views
 * plus a bindable HistoryAixClassesItemController. It also supplies static factories that inflate
 * item_learned_aix_class or wrap an existing view. The concrete subclass implements setController,
 * which stores the controller and schedules the rebind that fills these views.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.history_course.HistoryAixClassesItemController;

public abstract class ItemLearnedAixClassBinding extends ViewDataBinding {
  @NonNull
  public final ImageView coverImage;

  @Bindable
  protected HistoryAixClassesItemController mController;

  @NonNull
  public final TextView titleText;

  protected ItemLearnedAixClassBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView coverImage, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.coverImage = coverImage;
    this.titleText = titleText;
  }

  /**
   * The implementation assigns mController, sets its dirty bit and requests a rebind, rather than
   * only assigning the field.
   */
  public abstract void setController(@Nullable HistoryAixClassesItemController controller);

  @Nullable
  public HistoryAixClassesItemController getController() {
    return mController;
  }

  @NonNull
  public static ItemLearnedAixClassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedAixClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and unattached; to inflate list items against a parent, use the
    // four-argument form.
    return ViewDataBinding.<ItemLearnedAixClassBinding>inflateInternal(inflater, R.layout.item_learned_aix_class, null, false, component);
  }

  @NonNull
  public static ItemLearnedAixClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemLearnedAixClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemLearnedAixClassBinding>inflateInternal(inflater, R.layout.item_learned_aix_class, root, attachToRoot, component);
  }

  public static ItemLearnedAixClassBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemLearnedAixClassBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolves the binding of a view already inflated from item_learned_aix_class; the cast
    // assumes that layout.
    return (ItemLearnedAixClassBinding)bind(component, view, R.layout.item_learned_aix_class);
  }
}
