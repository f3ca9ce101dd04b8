/*
 * Provides the typed binding for the unsupported course item layout. It exposes a frame layout for
 * the learned-class view and a bindable controller, and a concrete subclass implements
 * setController. Every inflate and bindView overload ends in ViewDataBinding.inflateInternal or
 * bind with this layout id. Overloads without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package com.liulishuo.sprout.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemUnSupportController;

public abstract class ItemTodayCourseUnSupportBinding extends ViewDataBinding {

    /**
     * Passed in by the subclass constructor from the view found by id, so it is set once at
     * construction.
     */
    @NonNull
    public final FrameLayout learnedClassView;

    /**
     * Only the subclass's setController writes it; no binding expression in the subclass reads it.
     */
    @Bindable
    protected ItemUnSupportController mController;

    /**
     * _localFieldCount counts watched observable fields; the concrete subclass passes 0.
     */
    protected ItemTodayCourseUnSupportBinding(final Object _bindingComponent, final View _root,
            final int _localFieldCount, final FrameLayout learnedClassView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.learnedClassView = learnedClassView;
    }

    public abstract void setController(@Nullable final ItemUnSupportController controller);

    @Nullable
    public ItemUnSupportController getController() {
        return mController;
    }

    @NonNull
    public static ItemTodayCourseUnSupportBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup root, final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseUnSupportBinding inflate(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup root, final boolean attachToRoot,
            @Nullable final Object component) {
        // The cast relies on this layout id mapping to this binding type; attachToRoot true also
        // adds the view to root.
        return (ItemTodayCourseUnSupportBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_un_support, root, attachToRoot, component);
    }

    @NonNull
    public static ItemTodayCourseUnSupportBinding inflate(
            @NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseUnSupportBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final Object component) {
        // No parent is given, so the caller must attach the returned root view.
        return (ItemTodayCourseUnSupportBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_un_support, null, false, component);
    }

    public static ItemTodayCourseUnSupportBinding bindView(@NonNull final View view) {
        return bindView(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemTodayCourseUnSupportBinding bindView(@NonNull final View view,
            @Nullable final Object component) {
        // Binds to a view tree already inflated from this layout rather than creating one.
        return (ItemTodayCourseUnSupportBinding) bind(component, view,
                R.layout.item_today_course_un_support);
    }
}
