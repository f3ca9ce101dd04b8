/*
 * Declares the typed view fields for the today-course fragment layout, plus the static factories
 * that inflate that layout or wrap an already-inflated view. The class declares no bindable
 * variables or setters, so its 18 view references are read directly. Each factory that omits a
 * component falls back to DataBindingUtil's default component. It then delegates to the deprecated
 * overload that names R.layout.fragment_today_course.
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.parentcenter.ShadowContainer;

public abstract class FragmentTodayCourseBinding extends ViewDataBinding {
  @NonNull
  public final ShadowContainer cvAixCourse;

  @NonNull
  public final FrameLayout gameEntry;

  @NonNull
  public final ImageView gameEntryAnimLight;

  @NonNull
  public final LinearLayout historyEntry;

  @NonNull
  public final ImageView ivGameActivityIcon;

  @NonNull
  public final TextView learnMoreBtn;

  @NonNull
  public final TextView learnMoreFinishBtn;

  @NonNull
  public final LinearLayout llGameActivity;

  @NonNull
  public final LinearLayout llMainContainer;

  @NonNull
  public final LinearLayout llSecondaryContainer;

  /**
   * A plain view reference; neither this class nor its subclass sets an adapter or items on the
   * two RecyclerView fields.
   */
  @NonNull
  public final RecyclerView mainCourseList;

  @NonNull
  public final LinearLayout reBuyBlock;

  @NonNull
  public final RecyclerView secondaryCourseList;

  @NonNull
  public final TextView tvAixName;

  @NonNull
  public final TextView tvGameActivityName;

  @NonNull
  public final TextView tvPhonicsName;

  @NonNull
  public final TextView tvReBuyText;

  @NonNull
  public final View viewSeparateLine;

  /**
   * _localFieldCount is the number of observable fields the subclass watches;
   * FragmentTodayCourseBindingImpl passes 0. Parameters are in alphabetical field order, which the
   * subclass must match when it passes the casted slots.
   */
  protected FragmentTodayCourseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ShadowContainer cvAixCourse, FrameLayout gameEntry, ImageView gameEntryAnimLight,
      LinearLayout historyEntry, ImageView ivGameActivityIcon, TextView learnMoreBtn,
      TextView learnMoreFinishBtn, LinearLayout llGameActivity, LinearLayout llMainContainer,
      LinearLayout llSecondaryContainer, RecyclerView mainCourseList, LinearLayout reBuyBlock,
      RecyclerView secondaryCourseList, TextView tvAixName, TextView tvGameActivityName,
      TextView tvPhonicsName, TextView tvReBuyText, View viewSeparateLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cvAixCourse = cvAixCourse;
    this.gameEntry = gameEntry;
    this.gameEntryAnimLight = gameEntryAnimLight;
    this.historyEntry = historyEntry;
    this.ivGameActivityIcon = ivGameActivityIcon;
    this.learnMoreBtn = learnMoreBtn;
    this.learnMoreFinishBtn = learnMoreFinishBtn;
    this.llGameActivity = llGameActivity;
    this.llMainContainer = llMainContainer;
    this.llSecondaryContainer = llSecondaryContainer;
    this.mainCourseList = mainCourseList;
    this.reBuyBlock = reBuyBlock;
    this.secondaryCourseList = secondaryCourseList;
    this.tvAixName = tvAixName;
    this.tvGameActivityName = tvGameActivityName;
    this.tvPhonicsName = tvPhonicsName;
    this.tvReBuyText = tvReBuyText;
    this.viewSeparateLine = viewSeparateLine;
  }

  @NonNull
  public static FragmentTodayCourseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and attachToRoot false, using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentTodayCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the returned binding's root is attached nowhere,
    // and its layout params are not resolved against any parent.
    return ViewDataBinding.<FragmentTodayCourseBinding>inflateInternal(inflater, R.layout.fragment_today_course, null, false, component);
  }

  @NonNull
  public static FragmentTodayCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentTodayCourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated layout is added to root; the binding still exposes
    // the layout's own views.
    return ViewDataBinding.<FragmentTodayCourseBinding>inflateInternal(inflater, R.layout.fragment_today_course, root, attachToRoot, component);
  }

  public static FragmentTodayCourseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTodayCourseBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for view by the fragment_today_course layout id; the cast assumes view
    // was inflated from that layout.
    return (FragmentTodayCourseBinding)bind(component, view, R.layout.fragment_today_course);
  }
}
