/*
 * Implements the finished-item binding. It maps five views from the inflated tree and keeps a bit
 * mask of pending work. setController sets bit 0x1 and invalidateAll sets bit 0x2, and both
 * request a rebind. executeBindings copies and clears the mask under the object lock. If either
 * bit was set, it puts the controller's uiData title, level and time into three text views and
 * installs a click listener on the container. The listener object is created once and reused, and
 * only its controller reference changes between passes.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseSecondaryController;
import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ItemTodayCourseSecondaryFinishBindingImpl
        extends ItemTodayCourseSecondaryFinishBinding {

    @Nullable
    private static final IncludedLayouts includedLayouts = null;
    /**
     * Only enter_btn is found by id, into slot 4; slots 0 to 3 come from the views' binding tags,
     * which the constructor then clears.
     */
    @Nullable
    private static final SparseIntArray viewIndexById = new SparseIntArray();

    static {
        viewIndexById.put(R.id.enter_btn, 4);
    }

    @NonNull
    private final RelativeLayout container;
    /**
     * Starts with all bits set, but the constructor's invalidateAll replaces this with 0x2 before
     * any pass runs.
     */
    private long dirtyFlags = -1;
    /**
     * Created lazily on the first pass with a non-null controller and kept, so rebinding does not
     * allocate a new listener.
     */
    private OnClickListenerImpl clickListener;
    @NonNull
    private final TextView titleText;
    @NonNull
    private final TextView levelText;
    @NonNull
    private final TextView timeText;

    public ItemTodayCourseSecondaryFinishBindingImpl(@Nullable final DataBindingComponent bindingComponent,
            @NonNull final View root) {
        // 5 is the number of view slots: the container, three texts and the enter button.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 5, includedLayouts, viewIndexById));
    }

    private ItemTodayCourseSecondaryFinishBindingImpl(final DataBindingComponent bindingComponent,
            final View root, final Object[] bindings) {
        // Zero observed fields, so onFieldChange is never needed and always returns false.
        super(bindingComponent, root, 0, (TextView) bindings[4]);
        container = (RelativeLayout) bindings[0];
        container.setTag(null);
        titleText = (TextView) bindings[1];
        titleText.setTag(null);
        levelText = (TextView) bindings[2];
        levelText.setTag(null);
        timeText = (TextView) bindings[3];
        timeText.setTag(null);
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment may drop bit 0x1, but the 0x3 test in executeBindings treats either
            // bit the same, so nothing is lost.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        // Only the controller variable is known; any other id returns false so the caller can tell
        // it was not applied.
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((ItemTodayCourseSecondaryController) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setController(@Nullable final ItemTodayCourseSecondaryController Controller) {
        this.mController = Controller;
        synchronized (this) {
            // OR keeps any pending invalidate bit; the property change is then sent to observers
            // of the @Bindable field.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // A setController that lands during the pass sets a bit again and schedules another pass,
        // so no update is missed.
        final long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final ItemTodayCourseSecondaryController controller = mController;
        final ItemTodayCourseSecondaryController.UIData controllerUiData;
        java.lang.String controllerUiDataLevel = null;
        java.lang.String controllerUiDataTime = null;
        java.lang.String controllerUiDataTitle = null;
        // Example: right after construction the mask is 0x2, and 0x2 & 0x3 = 2, so the views are
        // bound even when no controller has been set.
        final long dirtyFlagsAndController = dirtyFlags & 0x3L;
        OnClickListenerImpl controllerItemGameEntry2 = null;
        if (dirtyFlagsAndController != 0) {
            if (controller != null) {
                // listener forwarding clicks to the controller
                OnClickListenerImpl controllerItemGameEntry1 = clickListener;
                if (controllerItemGameEntry1 == null) {
                    controllerItemGameEntry1 = new OnClickListenerImpl();
                    clickListener = controllerItemGameEntry1;
                }
                // The controller is non-null here, so this returns the shared listener itself.
                controllerItemGameEntry2 = controllerItemGameEntry1.setController(controller);
                // read controller.uiData
                controllerUiData = controller.getUiData();
            } else {
                // With no controller, the click listener and all three texts are later set to
                // null.
                controllerUiData = null;
            }
            if (controllerUiData != null) {
                // read controller.uiData.level
                controllerUiDataLevel = controllerUiData.getLevel();
                // read controller.uiData.time
                controllerUiDataTime = controllerUiData.getTime();
                // read controller.uiData.title
                controllerUiDataTitle = controllerUiData.getTitle();
            }
        }
        // All four views are written together, so the texts and the click target always come from
        // the same controller.
        if ((dirtyFlags & 0x3L) != 0) {
            this.container.setOnClickListener(controllerItemGameEntry2);
            TextViewBindingAdapter.setText(this.titleText, controllerUiDataTitle);
            TextViewBindingAdapter.setText(this.levelText, controllerUiDataLevel);
            TextViewBindingAdapter.setText(this.timeText, controllerUiDataTime);
        }
    }

    /**
     * Static, so it holds only the controller and no reference to the binding.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {

        private ItemTodayCourseSecondaryController controller;

        public OnClickListenerImpl setController(final ItemTodayCourseSecondaryController value) {
            this.controller = value;
            // Returning null for a null controller lets executeBindings clear the click listener
            // instead of installing one whose onClick would dereference null.
            return value == null ? null : this;
        }

        @Override
        @SensorsDataInstrumented
        public void onClick(final View arg0) {
            // Runs the controller's handler first, then reports the same view to two
            // click-tracking helpers.
            this.controller.clickGameEntry(arg0);
            HookActionEvent.INSTANCE.trackViewClick(arg0);
            SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
        }
    }
}
