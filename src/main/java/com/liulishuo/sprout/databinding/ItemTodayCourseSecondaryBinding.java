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
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseSecondaryController;

/**
 * Abstract binding for item_today_course_secondary, the row of a phonics lesson not yet learned.
 * The layout gives no view an id, so every view is held privately by the implementation.
 */
public abstract class ItemTodayCourseSecondaryBinding extends ViewDataBinding {

    /**
     * Assigned by setController, which also marks the binding dirty and schedules a rebind.
     * getController returns it as last set, possibly null.
     */
    @Bindable
    protected ItemTodayCourseSecondaryController mController;

    protected ItemTodayCourseSecondaryBinding(final Object _bindingComponent, final View _root,
            final int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setController(
            @Nullable final ItemTodayCourseSecondaryController controller);

    @Nullable
    public ItemTodayCourseSecondaryController getController() {
        return mController;
    }

    @NonNull
    public static ItemTodayCourseSecondaryBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup root,
            final boolean attachToRoot) {
        // Uses the process-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseSecondaryBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup root,
            final boolean attachToRoot, @Nullable final Object component) {
        // root supplies layout params for the inflated view; the view is added to root only when
        // attachToRoot is true.
        return (ItemTodayCourseSecondaryBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_secondary, root, attachToRoot, component);
    }

    @NonNull
    public static ItemTodayCourseSecondaryBinding inflate(
            @NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseSecondaryBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final Object component) {
        // With a null parent the layout root's own layout params are not applied, and the view is
        // never attached.
        return (ItemTodayCourseSecondaryBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_secondary, null, false, component);
    }

    public static ItemTodayCourseSecondaryBinding bindView(@NonNull final View view) {
        return bindView(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemTodayCourseSecondaryBinding bindView(@NonNull final View view,
            @Nullable final Object component) {
        // view must be the root of an item_today_course_secondary layout, or the cast fails.
        return (ItemTodayCourseSecondaryBinding) bind(component, view,
                R.layout.item_today_course_secondary);
    }
}
