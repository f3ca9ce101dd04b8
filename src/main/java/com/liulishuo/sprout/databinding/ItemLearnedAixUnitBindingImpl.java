/*
 * Binds one history-course unit row to a HistoryAixUnitItemController. The controller's itemData
 * supplies the titleCn and levelTitle strings and an isExpand flag, which become two texts and the
 * rotation of an arrow image. setController and invalidateAll only mark bits in mDirtyFlags and
 * ask for a rebind. executeBindings later takes and clears those bits under the lock and writes
 * the views. Bit 0x1 means the controller changed and 0x2 means everything is invalid; either one
 * refreshes all three views.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemLearnedAixUnitBindingImpl extends ItemLearnedAixUnitBinding  {

    /**
     * Both are null: the layout has no included layouts and no id-only views, so mapBindings finds
     * every view by its binding tag.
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
    @NonNull
    private final android.widget.TextView titleCnText;

    public ItemLearnedAixUnitBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills four slots in layout order: 0 is the root RelativeLayout, 1 the arrow
        // image, 2 the titleCn text and 3 the title text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemLearnedAixUnitBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields. Slot 3 goes up to the superclass, which
        // stores it as titleText before this constructor reads it back below.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clearing each tag removes the marker mapBindings used to find the view, leaving getTag
        // free for other use.
        this.rootLayout.setTag(null);
        this.expandArrow = (android.widget.ImageView) bindings[1];
        this.expandArrow.setTag(null);
        this.titleCnText = (android.widget.TextView) bindings[2];
        this.titleCnText.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // The first pass runs with no controller, so both texts are cleared and the arrow turns to
        // 180, because isExpand stays false.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns instead of ORing, so 0x2 replaces any pending 0x1; either bit alone
                // makes the next pass refresh every view.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, including the all-ones start value held until the constructor's
            // invalidateAll runs.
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
            setController((com.liulishuo.sprout.homepage.home.history_course.HistoryAixUnitItemController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryAixUnitItemController controller) {
        // The field is written before the dirty bit, so the scheduled pass reads the new
        // controller. requestRebind defers executeBindings, so several setter calls in a row fold
        // into one pass.
        this.mController = controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero observed fields, no change callback marks this binding dirty. Edits inside
        // itemData reach the views only after setController or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared under the lock, so a setter running during this pass
        // sets fresh bits for another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String controllerItemDataTitleCn = null;
        int controllerItemDataIsExpand0180 = 0;
        com.liulishuo.sprout.homepage.home.history_course.HistoryAixUnitItemController controller = mController;
        java.lang.String controllerItemDataLevelTitle = null;
        com.liulishuo.sprout.homepage.home.history_course.HistoryAixUnitItemController.UIData controllerItemData = null;
        boolean controllerItemDataIsExpand = false;

        // Mask 0x3 covers both the controller bit and the invalidate-all bit. For example,
        // dirtyFlags 0x1 after setController gives 0x1 & 0x3 = 1, so the values are read.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null controller or null itemData leaves the defaults: null texts and isExpand
                // false.
                if (controller != null) {
                    // read controller.itemData
                    controllerItemData = controller.getItemData();
                }


                if (controllerItemData != null) {
                    // read controller.itemData.titleCn
                    controllerItemDataTitleCn = controllerItemData.getTitleCn();
                    // read controller.itemData.levelTitle
                    controllerItemDataLevelTitle = controllerItemData.getLevelTitle();
                    // read controller.itemData.isExpand
                    controllerItemDataIsExpand = controllerItemData.isExpand();
                }
            // This marks the chosen branch in the local copy only, 0x8 for expanded and 0x4 for
            // collapsed. The rotation that follows is 0 degrees when expanded and 180 when
            // collapsed.
            if((dirtyFlags & 0x3L) != 0) {
                if(controllerItemDataIsExpand) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read controller.itemData.isExpand ? 0 : 180
                controllerItemDataIsExpand0180 = ((controllerItemDataIsExpand) ? (0) : (180));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // View.setRotation exists only from API level 11, so on older builds the arrow keeps
            // its layout rotation while the texts are still written.
            if (getBuildSdkInt() >= 11) {

                this.expandArrow.setRotation((float) controllerItemDataIsExpand0180);
            }
            // A null string from a missing controller or itemData leaves the text view empty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleCnText, controllerItemDataTitleCn);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, controllerItemDataLevelTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
