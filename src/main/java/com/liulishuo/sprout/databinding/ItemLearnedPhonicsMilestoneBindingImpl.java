/*
 * Fills one milestone row from a HistoryPhonicsMilestoneItemController. Its uiData gives the
 * title, and its goToStudy becomes the root's click handler. setController sets dirty bit 0x1 and
 * requests a rebind. executeBindings takes and clears the bits and, when any bit in 0x3 is set,
 * reads through the controller and writes the listener and title. One listener object is made
 * lazily and reused across passes.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ItemLearnedPhonicsMilestoneBindingImpl extends ItemLearnedPhonicsMilestoneBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    /**
     * Kept across passes so rebinding only re-points it at the current controller.
     */
    private ItemLearnedPhonicsMilestoneBindingImpl.OnClickListenerImpl mControllerGoToStudyAndroidViewViewOnClickListener;

    public ItemLearnedPhonicsMilestoneBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots in layout order: 0 the root RelativeLayout, 1 the title text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemLearnedPhonicsMilestoneBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observed fields. The title view goes up to the superclass field, which
        // this constructor then reads as this.titleText.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // The first pass runs with a null controller, so the title is cleared and the root has no
        // click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replacing the bits with 0x2 still lands inside the 0x3 mask, so the next pass
                // rewrites both the listener and the title.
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
        // Only the controller id is handled; any other id leaves the binding unchanged and returns
        // false.
        boolean variableSet = true;
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController controller) {
        // The field is stored before the dirty bit is set, and requestRebind defers the view
        // updates to executeBindings.
        this.mcontroller = controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, changes inside uiData show only after setController or
        // invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock lets a setter that runs mid-pass queue another pass
        // instead of being dropped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController controller = mcontroller;
        java.lang.String uiDataTitle = null;
        ItemLearnedPhonicsMilestoneBindingImpl.OnClickListenerImpl controllerGoToStudyListener = null;
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController.UIData uiData = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // Both the listener and uiData are read only for a non-null controller; otherwise
                // both stay null.
                if (controller != null) {
                    // read controller::goToStudy
                    controllerGoToStudyListener = (((mControllerGoToStudyAndroidViewViewOnClickListener == null) ? (mControllerGoToStudyAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerGoToStudyAndroidViewViewOnClickListener).setValue(controller));
                    // read controller.uiData
                    uiData = controller.getUiData();
                }


                // A null uiData leaves the title null, which clears the text below.
                if (uiData != null) {
                    // read controller.uiData.title
                    uiDataTitle = uiData.getTitle();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // A null listener removes any click handler left from a previous controller.
            this.rootLayout.setOnClickListener(controllerGoToStudyListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, uiDataTitle);
            }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * This controller receives goToStudy when the row is clicked; it is set again on each pass
         * that has a controller.
         */
        private com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController value;
        public OnClickListenerImpl setValue(com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsMilestoneItemController value) {
            this.value = value;
            // Returning null for a null controller means no listener is attached rather than one
            // with no target.
            return value == null ? null : this;
        }
        @Override
        @SensorsDataInstrumented
        public void onClick(android.view.View arg0) {
            // The controller's goToStudy runs before the two tracking calls record the clicked
            // view.
            value.goToStudy(arg0);
            HookActionEvent.INSTANCE.trackViewClick(arg0);
            SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
