/*
 * Provides the typed binding for the finished secondary course item layout. It exposes the enter
 * button view and a bindable controller, and leaves setController to a concrete subclass. Each
 * static factory ends in either ViewDataBinding.inflateInternal or bind with the same layout id,
 * and the data binding runtime picks the concrete class. Overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). Callers inflate or bind first, then set the controller.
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
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseSecondaryController;

public abstract class ItemTodayCourseSecondaryFinishBinding extends ViewDataBinding {

    /**
     * Passed in by the subclass constructor from the view mapped by id, so it is set for the
     * binding's whole life.
     */
    @NonNull
    public final TextView enterBtn;

    /**
     * Written only by the subclass's setController and read by getController and the subclass's
     * binding pass.
     */
    @Bindable
    protected ItemTodayCourseSecondaryController mController;

    /**
     * _localFieldCount is the number of observable fields the binding watches; the concrete
     * subclass passes 0.
     */
    protected ItemTodayCourseSecondaryFinishBinding(final Object _bindingComponent, final View _root,
            final int _localFieldCount, final TextView enterBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.enterBtn = enterBtn;
    }

    public abstract void setController(
            @Nullable final ItemTodayCourseSecondaryController controller);

    @Nullable
    public ItemTodayCourseSecondaryController getController() {
        return mController;
    }

    @NonNull
    public static ItemTodayCourseSecondaryFinishBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup root,
            final boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseSecondaryFinishBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup root,
            final boolean attachToRoot, @Nullable final Object component) {
        // The cast holds only because this layout id maps to this binding type; with attachToRoot
        // true the new view is also added to root.
        return (ItemTodayCourseSecondaryFinishBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_secondary_finish, root, attachToRoot, component);
    }

    @NonNull
    public static ItemTodayCourseSecondaryFinishBinding inflate(
            @NonNull final LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemTodayCourseSecondaryFinishBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final Object component) {
        // With no parent and no attach, the caller must add the returned root view to a hierarchy
        // itself.
        return (ItemTodayCourseSecondaryFinishBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.item_today_course_secondary_finish, null, false, component);
    }

    public static ItemTodayCourseSecondaryFinishBinding bindView(@NonNull final View view) {
        return bindView(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemTodayCourseSecondaryFinishBinding bindView(@NonNull final View view,
            @Nullable final Object component) {
        // Wraps a view tree already inflated from this layout instead of inflating a new one.
        return (ItemTodayCourseSecondaryFinishBinding) bind(component, view,
                R.layout.item_today_course_secondary_finish);
    }
}
