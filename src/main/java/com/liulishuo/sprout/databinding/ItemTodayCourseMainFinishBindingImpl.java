/*
 * Fills the finished today-course item from its controller. setController or invalidateAll record
 * dirty bits and request a rebind. executeBindings snapshots and clears them, reads title, level,
 * time and tag visibility from the controller's UIData, and writes these to the cached views along
 * with a click listener on the root. Compared with the main item, it binds fewer views and has no
 * enabled state, image or colour logic.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainController;
import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ItemTodayCourseMainFinishBindingImpl extends ItemTodayCourseMainFinishBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 5 holds the enter_btn view, which is passed to the base class as tagText;
        // executeBindings never writes to it.
        sViewsWithIds.put(R.id.enter_btn, 5);
    }

    // variables
    private OnClickListenerImpl mControllerOnClickAndroidViewViewOnClickListener;
    // state
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final TextView mboundView1;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView4;

    public ItemTodayCourseMainFinishBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots (0 to 5): the root, four text views and the enter button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private ItemTodayCourseMainFinishBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[5]
            );
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // Leaves only bit 0x2 set and schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (com.liulishuo.sprout.BR.controller == variableId) {
            // Only BR.controller is recognised; other ids return false. A wrong object type for
            // that id throws ClassCastException from the cast.
            setController((ItemTodayCourseMainController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable ItemTodayCourseMainController Controller) {
        // The controller's UIData is read only when the scheduled rebind runs, and onFieldChange
        // watches nothing. Later changes to that data need another setController or invalidateAll
        // to appear.
        this.controller = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Snapshot and clear together under the lock, so a concurrent setController is not
            // lost and instead triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ItemTodayCourseMainController controller = this.controller;
        // Starts as 0, which is View.VISIBLE, and switches to INVISIBLE only when the tag should
        // be hidden. With no controller, tagVisible is false, so the tag view becomes INVISIBLE.
        int tagVisibility = 0;
        String time = null;
        long controllerDirtyFlags = dirtyFlags & 0x3L;
        OnClickListenerImpl listener;
        String title;
        String level;

        if (controllerDirtyFlags != 0) {
            ItemTodayCourseMainController.UIData data;
            if (controller != null) {
                data = controller.getUiData();
                OnClickListenerImpl listenerImpl = this.mControllerOnClickAndroidViewViewOnClickListener;
                if (listenerImpl == null) {
                    listenerImpl = new OnClickListenerImpl();
                    this.mControllerOnClickAndroidViewViewOnClickListener = listenerImpl;
                }
                // The shared listener is retargeted to the current controller rather than
                // reallocated.
                listener = listenerImpl.setValue(controller);
            } else {
                listener = null;
                data = null;
            }
            boolean tagVisible;
            if (data != null) {
                time = data.getTime();
                title = data.getTitle();
                tagVisible = data.isTagVisible();
                level = data.getLevel();
            } else {
                level = null;
                title = null;
                tagVisible = false;
            }
            if (controllerDirtyFlags != 0) {
                dirtyFlags |= tagVisible ? 0x8L : 0x4L;
            }
            if (!tagVisible) {
                tagVisibility = View.INVISIBLE;
            }
        } else {
            // Reached only when no bit in 0x3 is set; the block below is then skipped and the
            // views keep their previous values.
            listener = null;
            level = null;
            title = null;
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // Only the root gets the click listener, and with a null controller the listener is
            // cleared to null.
            this.mboundView0.setOnClickListener(listener);
            TextViewBindingAdapter.setText(this.mboundView1, title);
            this.mboundView2.setVisibility(tagVisibility);
            TextViewBindingAdapter.setText(this.mboundView3, level);
            TextViewBindingAdapter.setText(this.mboundView4, time);
        }
    }

    // Listener Stub Implementations
        public static class OnClickListenerImpl implements View.OnClickListener{
            private ItemTodayCourseMainController value;
            public OnClickListenerImpl setValue(ItemTodayCourseMainController value) {
                this.value = value;
                return value == null ? null : this;
            }
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // onItemClick runs before both tracking calls, so if it throws, no click is
                // tracked.
                this.value.onItemClick(view);
                HookActionEvent.INSTANCE.trackViewClick(view);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        }
}
