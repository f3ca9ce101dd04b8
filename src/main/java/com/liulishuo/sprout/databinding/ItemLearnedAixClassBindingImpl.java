/*
 * Fills one learned-class list row from a HistoryAixClassesItemController. It sets the cover image
 * from the item's image URL, the title text, the visibility of a third text view chosen by class
 * type, and a row click that calls goToStudy. All four views are found through their binding tags,
 * since there is no id table, and each tag is cleared after mapping. setController or
 * invalidateAll sets a dirty bit and requests a rebind. executeBindings then snapshots and clears
 * the bits under the lock, reads the item data once and applies all four values together. A null
 * controller or null item data yields a null title and URL, no click listener and an invisible
 * third text view.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.liulishuo.sprout.homepage.home.history_course.HistoryAixClassesItemController;
import com.liulishuo.sprout.homepage.home.utils.ImageHelper;
import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

@SuppressWarnings("All")
public class ItemLearnedAixClassBindingImpl extends ItemLearnedAixClassBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final TextView mboundView3;
    // variables
    private OnClickListenerImpl mControllerOnClickAndroidViewViewOnClickListener;

    public ItemLearnedAixClassBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 slots: the root RelativeLayout at 0, the cover image at 1, the title at 2 and the
        // unnamed text view at 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemLearnedAixClassBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (TextView) bindings[2]
            );
        this.coverImage.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 alone still passes the 0x3 test in executeBindings, so all four views are
                // reapplied.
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
        // Only the controller's variable id is set here; other ids return false.
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((HistoryAixClassesItemController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable HistoryAixClassesItemController Controller) {
        this.mController = Controller;
        synchronized(this) {
            // Marks the controller bit; a call while a pass is pending merges into it, so 0x2 |
            // 0x1 gives 0x3.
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
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        HistoryAixClassesItemController controller = mController;
        String controllerItemDataTitle = null;
        String controllerItemDataCoverImageUrl = null;
        // Defaults to 0, so when the controller or its itemData is null the comparison with 3
        // fails and the view is made INVISIBLE.
        int itemDataClassType = 0;
        OnClickListenerImpl controllerOnClickAndroidViewViewOnClickListener = null;
        int controllerItemDataClassTypeInt3MboundView3AndroidViewVisibleMboundView3AndroidViewINVISIBLE = 0;
        HistoryAixClassesItemController.UIData itemData = null;
        boolean controllerItemDataClassTypeInt3 = false;

        if ((dirtyFlags & 0x3L) != 0) {
            // Both the item data and the listener come from the controller; if it is null, both
            // stay null.
            if (controller != null) {
                // read controller.itemData
                itemData = controller.getItemData();
                // read controller::goToStudy
                controllerOnClickAndroidViewViewOnClickListener = (mControllerOnClickAndroidViewViewOnClickListener == null) ? (mControllerOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerOnClickAndroidViewViewOnClickListener;
                // Reuses the cached listener, repointed at the current controller; a new one is
                // created only for the first non-null controller.
                controllerOnClickAndroidViewViewOnClickListener = controllerOnClickAndroidViewViewOnClickListener.setValue(controller);
            }


            // Item data is read once per pass, so a later change inside it shows only after
            // another setController or invalidateAll.
            if (itemData != null) {
                // read controller.itemData.title
                controllerItemDataTitle = itemData.getTitle();
                // read controller.itemData.classType
                itemDataClassType = itemData.getClassType();
                // read controller.itemData.coverImageUrl
                controllerItemDataCoverImageUrl = itemData.getCoverImageUrl();
            }


            // read controller.itemData.classType == 3
            controllerItemDataClassTypeInt3 = (itemDataClassType) == (3);
            if((dirtyFlags & 0x3L) != 0) {
                if(controllerItemDataClassTypeInt3) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read controller.itemData.classType == 3 ? View.VISIBLE : View.INVISIBLE
                controllerItemDataClassTypeInt3MboundView3AndroidViewVisibleMboundView3AndroidViewINVISIBLE = ((controllerItemDataClassTypeInt3) ? (View.VISIBLE) : (View.INVISIBLE));
        }
        // Applies every value in one block. For example, classType 3 with title "Unit 1" sets that
        // text and VISIBLE; classType 2 sets INVISIBLE, which still keeps the view's space in the
        // row.
        if ((dirtyFlags & 0x3L) != 0) {

            // Hands the view and the URL, which is null when item data is missing, to ImageHelper.
            ImageHelper.loadImageUrl(this.coverImage, controllerItemDataCoverImageUrl);
            // A null listener here removes click handling from the whole row.
            this.mboundView0.setOnClickListener(controllerOnClickAndroidViewViewOnClickListener);
            this.mboundView3.setVisibility(controllerItemDataClassTypeInt3MboundView3AndroidViewVisibleMboundView3AndroidViewINVISIBLE);
            // TextViewBindingAdapter.setText skips the update when the text is unchanged, which
            // avoids a needless relayout.
            TextViewBindingAdapter.setText(this.titleText, controllerItemDataTitle);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements View.OnClickListener{
        private HistoryAixClassesItemController value;
        public OnClickListenerImpl setValue(HistoryAixClassesItemController value) {
            this.value = value;
            // Returns null for a null controller, so the row gets no listener at all.
            return value == null ? null : this;
        }
        @Override
        @SensorsDataInstrumented
        public void onClick(View view) {
            // Runs goToStudy first; the two tracking calls follow after the controller has handled
            // the click.
            this.value.goToStudy(view);
            HookActionEvent.INSTANCE.trackViewClick(view);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): controller
        flag 1 (0x2L): null
        flag 2 (0x4L): controller.itemData.classType == 3 ? View.VISIBLE : View.INVISIBLE
        flag 3 (0x8L): controller.itemData.classType == 3 ? View.VISIBLE : View.INVISIBLE
    flag mapping end*/
}
