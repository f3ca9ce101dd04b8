/*
 * Declares the binding type for the fragment_home_content layout. Eleven views are exposed as
 * public final fields: five FrameLayout containers, an icon, a content LinearLayout, a
 * NestedScrollView and three TextViews. A bindable HomeContentViewModel is held alongside them,
 * and a subclass provides its setter. Every static inflate and bind overload resolves to
 * ViewDataBinding.inflateInternal or bind with this layout id, and the ones without a component
 * argument use DataBindingUtil's default component.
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
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.homeContent.HomeContentViewModel;

public abstract class FragmentHomeContentBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout mContainerOne;
    @NonNull
    public final FrameLayout mContainerTwo;
    @NonNull
    public final FrameLayout mContainerThree;
    @NonNull
    public final FrameLayout mContainerFour;
    @NonNull
    public final FrameLayout mContainerFive;
    @NonNull
    public final ImageView mIcon;
    @NonNull
    public final LinearLayout mContentLayout;
    @NonNull
    public final NestedScrollView mScrollView;
    @NonNull
    public final TextView mTitleText;
    @NonNull
    public final TextView mSubtitleText;
    @NonNull
    public final TextView mActionText;
    @Bindable
    protected HomeContentViewModel mViewModel;

    /**
     * The subclass looks the views up and passes them in this fixed order; _localFieldCount is how
     * many observable fields it watches. The fields are final, so the set of views cannot change
     * after construction.
     */
    protected FragmentHomeContentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout mContainerOne, FrameLayout mContainerTwo, FrameLayout mContainerThree, FrameLayout mContainerFour
        , FrameLayout mContainerFive, ImageView mIcon, LinearLayout mContentLayout, NestedScrollView mScrollView
        , TextView mTitleText, TextView mSubtitleText, TextView mActionText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.mContainerOne = mContainerOne;
        this.mContainerTwo = mContainerTwo;
        this.mContainerThree = mContainerThree;
        this.mContainerFour = mContainerFour;
        this.mContainerFive = mContainerFive;
        this.mIcon = mIcon;
        this.mContentLayout = mContentLayout;
        this.mScrollView = mScrollView;
        this.mTitleText = mTitleText;
        this.mSubtitleText = mSubtitleText;
        this.mActionText = mActionText;
    }
    /**
     * Implementations store the model in mViewModel, which getViewModel returns as is, possibly
     * null.
     */
    public abstract void setViewModel(@Nullable HomeContentViewModel viewModel);
    @Nullable
    public HomeContentViewModel getViewModel() {
        return mViewModel;
    }
    @NonNull
    public static FragmentHomeContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static FragmentHomeContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (FragmentHomeContentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_content, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentHomeContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    @NonNull
    public static FragmentHomeContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent, so the returned view is not attached anywhere.
        return (FragmentHomeContentBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_content, null, false, component);
    }
    /**
     * Meant for a view already inflated from this layout; the result is cast to this type.
     */
    public static FragmentHomeContentBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentHomeContentBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentHomeContentBinding)bind(component, view, com.liulishuo.sprout.R.layout.fragment_home_content);
    }
}
