/*
 * Fills one child row of the main training card from its controller. setController sets dirty bit
 * 0x1 and requests a rebind, and executeBindings reads the controller's uiData to push an image
 * URL, a title, a subtitle and a star drawable id into the row. The same pass routes taps on the
 * row root to the controller's click method. One OnClickListenerImpl is created on the first pass
 * with a non-null controller and repointed on later passes. Nothing is observed, so changes inside
 * uiData appear only after the controller is set again or invalidateAll runs.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainTrainingChildController;

/**
 * Binding implementation for item_today_course_main_training_child, as the data binding
 * compiler writes it (the tree lacked it). A tap on the row (the root) calls controller.click;
 * binding_1 loads uiData.img (app:imageUrl), binding_2 shows uiData.title, binding_3
 * uiData.subTitle and binding_4 the uiData.starImg drawable (android:src).
 */
public class ItemTodayCourseMainTrainingChildBindingImpl extends ItemTodayCourseMainTrainingChildBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view is found by id; all five views come from binding_N tags in slots 0 to 4.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    /**
     * The binding_4 image view, which gets the star drawable id.
     */
    @NonNull
    private final android.widget.ImageView mboundView4;
    // variables
    // values
    // listeners
    private OnClickListenerImpl mControllerClickAndroidViewViewOnClickListener;
    // Inverse Binding Event Handlers

    public ItemTodayCourseMainTrainingChildBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree once and returns 5 tagged views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemTodayCourseMainTrainingChildBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed slots, and no views are passed up because the base class exposes none.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.ImageView) bindings[4];
        this.mboundView4.setTag(null);
        // Tags the root so bind() on that view finds this binding again.
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones initial mask with the invalidateAll bit 0x2, which lies
                // inside the 0x3 mask.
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
            setController((ItemTodayCourseMainTrainingChildController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setController(@Nullable ItemTodayCourseMainTrainingChildController Controller) {
        this.mController = Controller;
        synchronized(this) {
            // Bit 0x1 marks the controller as changed; it is cleared by executeBindings under the
            // same lock.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so field changes never trigger a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Snapshot and clear in one locked step, so bits set mid-pass start another pass.
            mDirtyFlags = 0;
        }
        java.lang.String controllerUiDataImg = null;
        java.lang.String controllerUiDataTitle = null;
        java.lang.String controllerUiDataSubTitle = null;
        // Stays 0 when uiData is null and is then passed to setSrc unchanged.
        int controllerUiDataStarImg = 0;
        // Stays null for a null controller, and setting it on the root then removes any earlier
        // click listener.
        android.view.View.OnClickListener controllerClickAndroidViewViewOnClickListener = null;
        ItemTodayCourseMainTrainingChildController.UIData controllerUiData = null;
        ItemTodayCourseMainTrainingChildController controller = mController;

        // 0x3 covers the controller bit and the invalidateAll bit; either one rewrites every view
        // and the listener.
        if ((dirtyFlags & 0x3L) != 0) {



                // The cached listener is created on first use and reused afterwards; setValue
                // points it at the current controller and returns it.
                if (controller != null) {
                    // read controller::click
                    controllerClickAndroidViewViewOnClickListener = (((mControllerClickAndroidViewViewOnClickListener == null) ? (mControllerClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerClickAndroidViewViewOnClickListener).setValue(controller));
                    // read controller.uiData
                    controllerUiData = controller.getUiData();
                }


                // A null uiData leaves the image URL, title and subtitle null and the star id 0.
                if (controllerUiData != null) {
                    // read controller.uiData.img
                    controllerUiDataImg = controllerUiData.getImg();
                    // read controller.uiData.title
                    controllerUiDataTitle = controllerUiData.getTitle();
                    // read controller.uiData.subTitle
                    controllerUiDataSubTitle = controllerUiData.getSubTitle();
                    // read controller.uiData.starImg
                    controllerUiDataStarImg = controllerUiData.getStarImg();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1

            this.mboundView0.setOnClickListener(controllerClickAndroidViewViewOnClickListener);
            // The image URL and, below, the star drawable id are handed to ImageHelper, whose
            // handling of null or 0 decides what the image views show.
            com.liulishuo.sprout.homepage.home.utils.ImageHelper.loadImageUrl(this.mboundView1, controllerUiDataImg);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, controllerUiDataTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, controllerUiDataSubTitle);
            com.liulishuo.sprout.homepage.home.utils.ImageHelper.setSrc(this.mboundView4, controllerUiDataStarImg);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The controller that taps are forwarded to, replaced on every pass with a non-null
         * controller.
         */
        private ItemTodayCourseMainTrainingChildController value;
        public OnClickListenerImpl setValue(ItemTodayCourseMainTrainingChildController value) {
            this.value = value;
            // Returns null for a null controller, so the root's click listener is removed rather
            // than kept.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the tapped view, the row root, to the controller's click.
            this.value.click(arg0);
        }
    }
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): controller
        flag 1 (0x2L): null (invalidateAll)
    flag mapping end*/
    //end
}
