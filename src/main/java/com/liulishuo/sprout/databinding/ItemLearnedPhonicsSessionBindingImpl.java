/*
 * Fills one session row from a HistoryPhonicsSessionItemController. Its uiData supplies a title
 * and an isExpand flag, which become the title text and an arrow rotation of 0 or 180 degrees.
 * setController sets dirty bit 0x1, invalidateAll sets 0x2, and both request a rebind.
 * executeBindings takes and clears the bits and, when any bit in 0x3 is set, reads the data and
 * writes both views.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemLearnedPhonicsSessionBindingImpl extends ItemLearnedPhonicsSessionBinding  {

    /**
     * Both are null: there are no included layouts and no id-only views, so every view is found by
     * its binding tag.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    @NonNull
    private final android.widget.ImageView expandArrow;

    public ItemLearnedPhonicsSessionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots in layout order: 0 the root RelativeLayout, 1 the arrow image, 2 the title
        // text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemLearnedPhonicsSessionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 goes up to the superclass, so this.titleText is already set when its tag is
        // cleared below.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.expandArrow = (android.widget.ImageView) bindings[1];
        this.expandArrow.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // The first pass has no controller, so the title is cleared and the arrow is turned to
        // 180, since isExpand stays false.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 replaces any pending 0x1; either bit triggers a full refresh of both views.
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
        // Only the controller id is accepted, and a value of another type fails in the cast.
        boolean variableSet = true;
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsSessionItemController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsSessionItemController controller) {
        // requestRebind defers the work, so several setter calls before the next frame lead to one
        // executeBindings pass.
        this.mcontroller = controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so a change to uiData.isExpand shows only after setController or
        // invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the bits under the lock keeps a concurrent setter's bit for the next
        // pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String uiDataTitle = null;
        int uiDataIsExpand0180 = 0;
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsSessionItemController controller = mcontroller;
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsSessionItemController.UIData uiData = null;
        boolean uiDataIsExpand = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null controller or null uiData leaves the defaults: null title and isExpand
                // false.
                if (controller != null) {
                    // read controller.uiData
                    uiData = controller.getUiData();
                }


                if (uiData != null) {
                    // read controller.uiData.title
                    uiDataTitle = uiData.getTitle();
                    // read controller.uiData.isExpand
                    uiDataIsExpand = uiData.isExpand();
                }
            // The local copy gets 0x8 for expanded or 0x4 for collapsed. The rotation that follows
            // is 0 for expanded and 180 for collapsed, so true gives 0 and false gives 180.
            if((dirtyFlags & 0x3L) != 0) {
                if(uiDataIsExpand) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read controller.uiData.isExpand ? 0 : 180
                uiDataIsExpand0180 = ((uiDataIsExpand) ? (0) : (180));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // View.setRotation exists only from API level 11; on older builds only the title is
            // updated.
            if (getBuildSdkInt() >= 11) {

                this.expandArrow.setRotation((float) uiDataIsExpand0180);
            }
            // A null title from missing data leaves the text view empty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, uiDataTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
