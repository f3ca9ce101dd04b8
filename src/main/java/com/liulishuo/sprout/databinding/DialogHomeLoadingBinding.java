/*
 * Typed binding for the dialog_home_loading layout, exposing its loading ImageView. Every inflate
 * overload ends in inflateInternal with that layout id, and bind wraps a view that is already
 * inflated. Overloads without a component argument use DataBindingUtil's default component.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;

public abstract class DialogHomeLoadingBinding extends ViewDataBinding {
  @NonNull
  public final ImageView loadingImage;

  protected DialogHomeLoadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView loadingImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingImage = loadingImage;
  }

  @NonNull
  public static DialogHomeLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogHomeLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root; with false, root only supplies
    // layout params.
    return ViewDataBinding.<DialogHomeLoadingBinding>inflateInternal(inflater, R.layout.dialog_home_loading, root, attachToRoot, component);
  }

  @NonNull
  public static DialogHomeLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogHomeLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attach, leaving placement to the caller.
    return ViewDataBinding.<DialogHomeLoadingBinding>inflateInternal(inflater, R.layout.dialog_home_loading, null, false, component);
  }

  public static DialogHomeLoadingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogHomeLoadingBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the base bind lookup to this type for a view inflated from dialog_home_loading.
    return (DialogHomeLoadingBinding)bind(component, view, R.layout.dialog_home_loading);
  }
}
