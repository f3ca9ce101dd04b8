/*
 * Binds the phonics history screen to a HistoryCoursePhonicsViewModel. Three Boolean LiveData
 * fields decide whether the list, a tips panel (mboundView2) and a second panel (mboundView3) are
 * VISIBLE or GONE, and the request button calls the view model's request. A change to those
 * LiveData (local ids 0 to 2), a new view model or invalidateAll sets bits in mDirtyFlags.
 * executeBindings takes and clears those bits and updates only the views whose sources are dirty,
 * and the click listener is installed on the full-rebind pass.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.sprout.R;

public class FragmentHistoryCoursePhonicsBindingImpl extends FragmentHistoryCoursePhonicsBinding implements com.liulishuo.sprout.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts are bound, so null goes to mapBindings.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // tips1_text is found by id and placed in slot 5, which becomes mTitleText; the other
        // bound views are found by their tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tips1_text, 5);
    }
    // dirty flags: bits 0-2 are the observed LiveData fields, bit 3 the view model, bit 4 a full rebind
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;
    @NonNull
    private final android.widget.LinearLayout mboundView3;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public FragmentHistoryCoursePhonicsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a 6-slot array: slot 0 is the root FrameLayout, 1 the list, 2 and 3
        // the panels, 4 the request button and 5 the tips text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentHistoryCoursePhonicsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 matches the three LiveData slots handled in onFieldChange; the superclass stores
        // slots 1, 5 and 4 in mList, mTitleText and mRequestButton.
        super(bindingComponent, root, 3
            , (android.widget.ExpandableListView) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        // Only views found by tag have their tag cleared; mTitleText, found by id, keeps its own
        // tag.
        this.mList.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.LinearLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.mRequestButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.liulishuo.sprout.generated.callback.OnClickListener(this, 1);
        // Swaps the initial all-ones flags for the full-rebind bit and schedules the first pass,
        // after every field that pass reads has been set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 4 alone falls inside every mask used by executeBindings, so the pass
                // re-reads all three LiveData fields and attaches the listener.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from construction until a pass clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other variable id is ignored and returns false.
        if (com.liulishuo.sprout.BR.viewModel == variableId) {
            setViewModel((com.liulishuo.sprout.homepage.home.history_course.HistoryCoursePhonicsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryCoursePhonicsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 3 is in masks 0x19, 0x1a and 0x1c, so a new or null view model refreshes all
            // three visibilities.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is tipsVisible, 1 panelVisible and 2 listVisible, matching the
        // updateLiveDataRegistration calls; any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeTipsVisibility((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangePanelVisibility((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeListVisibility((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTipsVisibility(androidx.lifecycle.LiveData<java.lang.Boolean> TipsVisibility, int fieldId) {
        // Only fieldId 0 marks the binding dirty; other ids return false without a rebind.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePanelVisibility(androidx.lifecycle.LiveData<java.lang.Boolean> PanelVisibility, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeListVisibility(androidx.lifecycle.LiveData<java.lang.Boolean> ListVisibility, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy-and-clear under the lock means a LiveData change during the pass sets new bits
            // for a following pass rather than being wiped out.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelListVisibleOrGone = 0;
        com.liulishuo.sprout.homepage.home.history_course.HistoryCoursePhonicsViewModel viewModel = mViewModel;
        int viewModelPanelVisibleInt0 = 0;
        int viewModelTipsVisibleInt0 = 0;
        java.lang.Boolean viewModelListVisibleDataValue = null;
        java.lang.Boolean viewModelPanelVisibleDataValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelListVisibleDataValue = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelListVisibleData = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelPanelVisibleData = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelPanelVisibleDataValue = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelTipsVisibleData = null;
        int viewModelListVisibleInt0 = 0;
        java.lang.Boolean viewModelTipsVisibleDataValue1 = null;
        int viewModelPanelVisibleInt1 = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelTipsVisibleDataValue = false;
        int viewModelTipsVisibleInt1 = 0;

        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 combines the full-rebind, view-model and tipsVisible bits.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.tipsVisible
                        viewModelTipsVisibleData = viewModel.getTipsVisible();
                    }
                    // A null LiveData here drops any earlier observation in slot 0.
                    updateLiveDataRegistration(0, viewModelTipsVisibleData);


                    // A missing view model or a null value unboxes to false below, so the tips
                    // panel becomes GONE.
                    if (viewModelTipsVisibleData != null) {
                        // read viewModel.tipsVisible.getValue()
                        viewModelTipsVisibleDataValue1 = viewModelTipsVisibleData.getValue();
                    }
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.tipsVisible.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelTipsVisibleDataValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelTipsVisibleDataValue1);
                if((dirtyFlags & 0x19L) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelTipsVisibleDataValue) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.tipsVisible.getValue()) ? View.VISIBLE : View.GONE
                    viewModelTipsVisibleInt1 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelTipsVisibleDataValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x1a combines the full-rebind, view-model and panelVisible bits.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.panelVisible
                        viewModelPanelVisibleData = viewModel.getPanelVisible();
                    }
                    updateLiveDataRegistration(1, viewModelPanelVisibleData);


                    if (viewModelPanelVisibleData != null) {
                        // read viewModel.panelVisible.getValue()
                        viewModelPanelVisibleDataValue = viewModelPanelVisibleData.getValue();
                    }
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.panelVisible.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelPanelVisibleDataValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelPanelVisibleDataValue);
                if((dirtyFlags & 0x1aL) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelPanelVisibleDataValue) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.panelVisible.getValue()) ? View.VISIBLE : View.GONE
                    viewModelPanelVisibleInt1 = ((androidxDatabindingViewDataBindingSafeUnboxViewModelPanelVisibleDataValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x1c combines the full-rebind, view-model and listVisible bits.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.listVisible
                        viewModelListVisibleData = viewModel.getListVisible();
                    }
                    updateLiveDataRegistration(2, viewModelListVisibleData);


                    if (viewModelListVisibleData != null) {
                        // read viewModel.listVisible.getValue()
                        viewModelListVisibleDataValue = viewModelListVisibleData.getValue();
                    }
                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.listVisible.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelListVisibleDataValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelListVisibleDataValue);
                if((dirtyFlags & 0x1cL) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelListVisibleDataValue) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.listVisible.getValue()) ? View.VISIBLE : View.GONE
                    viewModelListVisibleOrGone = ((androidxDatabindingViewDataBindingSafeUnboxViewModelListVisibleDataValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
                // The results are copied out here and applied below under the same masks that
                // computed them; a view whose bits are clear keeps its current visibility.
                // Example: with only bit 2 set, just mList changes, to VISIBLE when listVisible
                // holds true and to GONE for false or null.
                viewModelTipsVisibleInt0 = viewModelTipsVisibleInt1;
                viewModelPanelVisibleInt0 = viewModelPanelVisibleInt1;
                viewModelListVisibleInt0 = viewModelListVisibleOrGone;
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            this.mList.setVisibility(viewModelListVisibleInt0);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.mboundView2.setVisibility(viewModelTipsVisibleInt0);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            this.mboundView3.setVisibility(viewModelPanelVisibleInt0);
        }
        // The listener is attached only on the full-rebind pass; the field is final, so attaching
        // it once is enough.
        if ((dirtyFlags & 0x10L) != 0) {

            this.mRequestButton.setOnClickListener(mCallback3);
        }
    }

    // callback impls
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // viewModel
        com.liulishuo.sprout.homepage.home.history_course.HistoryCoursePhonicsViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // mViewModel is read at click time; with none set the click is dropped.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            viewModel.request();
        }
    }
}
