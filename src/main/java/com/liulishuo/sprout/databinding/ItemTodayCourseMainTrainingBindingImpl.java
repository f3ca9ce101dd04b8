/*
 * Fills the main training row of today's course from its controller. setController sets dirty bit
 * 0x1 and requests a rebind, and executeBindings reads the controller's uiData once and writes its
 * title and level into two text views. No field is observed, since the local field count is 0, so
 * later changes inside uiData reach the views only when the controller is set again or
 * invalidateAll runs.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainTrainingController;

/**
 * Binding implementation for item_today_course_main_training, as the data binding compiler
 * writes it (the tree had only the abstract binding). binding_1 shows controller.uiData.title and
 * binding_2 controller.uiData.level; content_layout is found by id. The controller fills the
 * child_container inside it itself.
 */
public class ItemTodayCourseMainTrainingBindingImpl extends ItemTodayCourseMainTrainingBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The layout includes no other layouts, so null goes to mapBindings.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // content_layout takes slot 3, after the tagged root and the two tagged text views in
        // slots 0 to 2.
        sViewsWithIds.put(R.id.content_layout, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public ItemTodayCourseMainTrainingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 4 views, indexed by tag number or by the slot given in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemTodayCourseMainTrainingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed slots; content_layout from slot 3 is passed up to the superclass
        // constructor.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        // Tags the root so bind() on that view finds this binding again.
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones initial mask with the invalidateAll bit 0x2, which lies
                // inside the 0x3 mask checked by executeBindings.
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
        // Only the controller variable is known; any other id returns false.
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((ItemTodayCourseMainTrainingController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setController(@Nullable ItemTodayCourseMainTrainingController Controller) {
        this.controller = Controller;
        synchronized(this) {
            // Bit 0x1 marks the controller as changed. executeBindings reads and clears this mask
            // under the same lock.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so every field change is ignored and triggers no rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear in one locked step, so bits set during the pass are kept for the
            // next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String controllerUiDataTitle = null;
        java.lang.String controllerUiDataLevel = null;
        ItemTodayCourseMainTrainingController.UIData controllerUiData = null;
        ItemTodayCourseMainTrainingController controller = this.controller;

        // 0x3 covers the controller bit 0x1 and the invalidateAll bit 0x2. Example: setController
        // after the first pass leaves mask 0x1, and 0x1 & 0x3 is nonzero, so both text views are
        // rewritten.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null controller or a null uiData leaves both strings null, so both text views
                // are cleared.
                if (controller != null) {
                    // read controller.uiData
                    controllerUiData = controller.getUiData();
                }


                if (controllerUiData != null) {
                    // read controller.uiData.title
                    controllerUiDataTitle = controllerUiData.getTitle();
                    // read controller.uiData.level
                    controllerUiDataLevel = controllerUiData.getLevel();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, controllerUiDataTitle);
            // Title goes to the binding_1 view and level to the binding_2 view, both from the same
            // uiData read.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, controllerUiDataLevel);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): controller
        flag 1 (0x2L): null (invalidateAll)
    flag mapping end*/
    //end
}
