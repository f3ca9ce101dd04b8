/*
 * Keeps a two-tab header in step with a HistoryCourseViewModel and sends tab clicks back to it.
 * Three LiveData fields of the view model are watched under local field ids 0, 1 and 2: the second
 * title, the selected index and the first title. A change to any of them, a new view model or
 * invalidateAll sets a bit in mDirtyFlags and asks for a rebind. executeBindings later takes and
 * clears those bits, re-reads only the sources whose bits are set, and writes text, text colour
 * and indicator visibility into the views. The click listeners are installed on the full-rebind
 * pass and route through onItemClick to selectTab.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.sprout.R;

/**
 * Binds a two-tab header. Clicks on mboundView1 select index 0 and clicks on mboundView4 select
 * index 1. mboundView2 and mboundView3 reflect index 0, and mboundView5 and mboundView6 reflect
 * index 1. Clicks come back through onItemClick, keyed by source id.
 */
public class FragmentHistoryCourseBindingImpl extends FragmentHistoryCourseBinding implements com.liulishuo.sprout.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts are bound, so mapBindings receives null for them.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Lists views that the layout marks by id rather than by binding tag; history_content
        // lands in slot 7 of the bindings array, which the constructor hands to the superclass as
        // its FrameLayout.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.history_content, 7);
    }
    // dirty flags: bits 0-2 are the observed LiveData fields, bit 3 the view model, bit 4 a full rebind
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.view.View mboundView3;
    @NonNull
    private final android.widget.LinearLayout mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.view.View mboundView6;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Paired with source id 1, so clicks on mboundView1 reach onItemClick with that id; mCallback2
     * above uses id 2 for mboundView4.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    /**
     * mapBindings walks root and fills an 8-slot array, with slots 0 to 6 found by the views'
     * binding tags and slot 7 found through sViewsWithIds, before the private constructor casts
     * them.
     */
    public FragmentHistoryCourseBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentHistoryCourseBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observed local fields, matching ids 0 to 2 in onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.FrameLayout) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Each captured view has its tag cleared, since the tag served only to find it during
        // mapBindings.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.view.View) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.LinearLayout) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.view.View) bindings[6];
        this.mboundView6.setTag(null);
        // Records this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        mCallback2 = new com.liulishuo.sprout.generated.callback.OnClickListener(this, 2);
        // The numbers 1 and 2 are the source ids that onItemClick switches on; they are not the
        // tab indices.
        mCallback1 = new com.liulishuo.sprout.generated.callback.OnClickListener(this, 1);
        // Replaces the initial all-ones flags with the full-rebind bit and schedules the first
        // pass; it comes last so that every view and listener field the pass touches is already
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR: bit 4 alone already falls inside every mask in
                // executeBindings (0x19, 0x1a, 0x1c and 0x10), so all sources are re-read and the
                // listeners are attached.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from construction until a pass clears the flags; because the field
            // starts at -1L, the answer is true even before invalidateAll runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the viewModel variable is accepted; any other id leaves the binding untouched and
        // returns false.
        if (com.liulishuo.sprout.BR.viewModel == variableId) {
            setViewModel((com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 3 is part of masks 0x19, 0x1a and 0x1c, so a new view model, or null, makes the
            // next pass re-read and re-register all three LiveData fields.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.viewModel);
        super.requestRebind();
    }
        @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration in executeBindings: 0 for
        // titleTwoData, 1 for selectedData and 2 for titleOneData; an unknown slot returns false
        // and no rebind follows.
        switch (localFieldId) {
            case 0 :
                return onChangeTitleTwoData((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeSelectedData((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeTitleOneData((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTitleTwoData(androidx.lifecycle.MutableLiveData<java.lang.String> TitleTwoData, int fieldId) {
        // Only fieldId 0 marks the binding dirty; any other id returns false without a rebind.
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
    private boolean onChangeSelectedData(androidx.lifecycle.MutableLiveData<java.lang.Integer> SelectedData, int fieldId) {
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
    private boolean onChangeTitleOneData(androidx.lifecycle.MutableLiveData<java.lang.String> TitleOneData, int fieldId) {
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
            // The flags are copied and zeroed under the lock, so a change that arrives while the
            // views are being written sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelTitleTwoDataValue = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelSelectedDataValue = 0;
        boolean selectedIsSelectedBoolean1 = false;
        java.lang.Integer viewModelSelectedDataValue = null;
        com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel viewModel = mViewModel;
        boolean selectedIsSelectedBoolean0 = false;
        java.lang.String viewModelTitleOneDataValue = null;
        int selectedZeroColorDft_font = 0;
        int selectedZeroColorSub_font = 0;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTitleTwoData = null;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> viewModelSelectedData = null;
        int viewModelSelectedIsSelectedBoolean1Visible = 0;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelTitleOneData = null;
        int viewModelSelectedIsSelectedBoolean0Invisible = 0;

        // 0x1f covers bits 0 to 4; if none of them is set, none of the reads below run.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 combines the full-rebind, view-model and titleTwoData bits.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.titleTwoData
                        viewModelTitleTwoData = viewModel.getTitleTwoData();
                    }
                    // With a null view model the LiveData passed here is null, which drops any
                    // earlier observation in slot 0 and leaves the title null.
                    updateLiveDataRegistration(0, viewModelTitleTwoData);


                    if (viewModelTitleTwoData != null) {
                        // read viewModel.titleTwoData.getValue()
                        viewModelTitleTwoDataValue = viewModelTitleTwoData.getValue();
                    }
            }
            // 0x1a combines the full-rebind, view-model and selectedData bits.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.selectedData
                        viewModelSelectedData = viewModel.getSelectedData();
                    }
                    updateLiveDataRegistration(1, viewModelSelectedData);


                    if (viewModelSelectedData != null) {
                        // read viewModel.selectedData.getValue()
                        viewModelSelectedDataValue = viewModelSelectedData.getValue();
                    }
                    // A null view model or a null value unboxes to 0, so the first tab is shown as
                    // selected by default.
                    androidxDatabindingViewDataBindingSafeUnboxViewModelSelectedDataValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelSelectedDataValue);
                    // the first tab is selected at index 0, the second at index 1
                    selectedIsSelectedBoolean1 = androidxDatabindingViewDataBindingSafeUnboxViewModelSelectedDataValue == 1;
                    selectedIsSelectedBoolean0 = androidxDatabindingViewDataBindingSafeUnboxViewModelSelectedDataValue == 0;
                if((dirtyFlags & 0x1aL) != 0) {
                    if(selectedIsSelectedBoolean1) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
                if((dirtyFlags & 0x1aL) != 0) {
                    if(selectedIsSelectedBoolean0) {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x400L;
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x800L;
                    }
                }


                    // Example: selected 1 makes mboundView6 VISIBLE and mboundView3 INVISIBLE,
                    // with mboundView2 in sub_font and mboundView5 in dft_font, and selected 0
                    // gives the reverse. A value of 2 matches neither index, so both indicators
                    // are INVISIBLE while mboundView2 still takes sub_font and mboundView5
                    // dft_font.
                    viewModelSelectedIsSelectedBoolean1Visible = ((selectedIsSelectedBoolean1) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                    selectedZeroColorDft_font = ((selectedIsSelectedBoolean0) ? (getColorFromResource(mboundView2, R.color.dft_font)) : (getColorFromResource(mboundView2, R.color.sub_font)));
                    viewModelSelectedIsSelectedBoolean0Invisible = ((selectedIsSelectedBoolean0) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                    selectedZeroColorSub_font = ((selectedIsSelectedBoolean0) ? (getColorFromResource(mboundView5, R.color.sub_font)) : (getColorFromResource(mboundView5, R.color.dft_font)));
            }
            // 0x1c combines the full-rebind, view-model and titleOneData bits.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.titleOneData
                        viewModelTitleOneData = viewModel.getTitleOneData();
                    }
                    updateLiveDataRegistration(2, viewModelTitleOneData);


                    if (viewModelTitleOneData != null) {
                        // read viewModel.titleOneData.getValue()
                        viewModelTitleOneDataValue = viewModelTitleOneData.getValue();
                    }
            }
        }
        // The listener fields are final, so attaching them on the full-rebind pass is enough; a
        // view-model change does not need to reattach them.
        if ((dirtyFlags & 0x10L) != 0) {

            this.mboundView1.setOnClickListener(mCallback1);
            this.mboundView4.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            // titleOneData feeds mboundView2, the label of the first tab.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelTitleOneDataValue);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // Colours and visibilities are applied under the same mask that computed them, so the
            // views never receive default values from a pass that skipped the calculation.
            this.mboundView2.setTextColor(selectedZeroColorDft_font);
            this.mboundView3.setVisibility(viewModelSelectedIsSelectedBoolean0Invisible);
            this.mboundView5.setTextColor(selectedZeroColorSub_font);
            this.mboundView6.setVisibility(viewModelSelectedIsSelectedBoolean1Visible);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // titleTwoData feeds mboundView5, the label of the second tab.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, viewModelTitleTwoDataValue);
        }
    }

    // callback impls
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // mViewModel is read at click time, so a view model set after binding still receives
        // clicks; with none set the click is dropped, and an unknown source id does nothing.
        switch(sourceId) {
            case 1: {
                // viewModel
                com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.selectTab(0);
                }
                break;
            }
            case 2: {
                // viewModel
                com.liulishuo.sprout.homepage.home.history_course.HistoryCourseViewModel viewModel = mViewModel;
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    viewModel.selectTab(1);
                }
                break;
            }
        }
    }
}
