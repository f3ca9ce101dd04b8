/*
 * Keeps the history-course screen in step with its view model. Three LiveData<Boolean> flags on
 * the model, isNormal, isEmpty and isError, show or hide the expandable list, the LinearLayout at
 * index 2 and the LinearLayout at index 3, and a click on requestText asks the model to request
 * again. State lives in a bit set of dirty flags: setViewModel, each observed LiveData change and
 * invalidateAll set bits, and executeBindings copies and clears them under the lock, recomputes
 * only the sections whose bits are set, re-registers observers and applies visibilities. Observer
 * callbacks arrive through onFieldChange, keyed by the slot each LiveData was registered under.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.sprout.R;

public class FragmentHistoryCourseAixBindingImpl extends FragmentHistoryCourseAixBinding implements com.liulishuo.sprout.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only tips1_text is mapped by id, to slot 5; mapBindings fills slots 0 to 4 with the
        // layout's other bound views.
        sViewsWithIds.put(R.id.tips1_text, 5);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;
    @NonNull
    private final android.widget.LinearLayout mboundView3;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public FragmentHistoryCourseAixBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentHistoryCourseAixBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local field slots: 0 for isEmpty, 1 for isError, 2 for isNormal, matching
        // updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.ExpandableListView) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            );
        this.expandableList.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.LinearLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.requestText.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.liulishuo.sprout.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 means a full refresh: it is in every section mask and is the only bit
                // that sets the click listener.
                mDirtyFlags = 0x10L;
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
        if (com.liulishuo.sprout.BR.viewModel == variableId) {
            setViewModel((com.liulishuo.sprout.homepage.home.history_course.HistoryCourseAixViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryCourseAixViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 reruns all three visibility sections against the new model but leaves the
            // click listener alone: with dirtyFlags 0x8, 0x8 & 0x19 is nonzero while 0x8 & 0x10 is
            // zero.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration; returning true lets the
        // base class rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsEmpty((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelIsError((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeViewModelIsNormal((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelIsEmpty(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsEmpty, int fieldId) {
        // Only a whole-value change (BR._all) marks bit 0x1; any other field id is ignored and
        // returns false.
        if (fieldId == com.liulishuo.sprout.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsError(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsError, int fieldId) {
        if (fieldId == com.liulishuo.sprout.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsNormal(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelIsNormal, int fieldId) {
        if (fieldId == com.liulishuo.sprout.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are copied and cleared under the lock, so changes that arrive during the
            // rebind set fresh bits for the next pass and are not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsEmpty = null;
        boolean viewModelIsEmptyGetValue = false;
        int viewModelIsEmptyViewVISIBLEViewGONE = 0;
        boolean viewModelIsErrorGetValue = false;
        int viewModelIsErrorViewVISIBLEViewGONE = 0;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsError = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelIsNormal = null;
        boolean viewModelIsNormalGetValue = false;
        int viewModelIsNormalViewVISIBLEViewGONE = 0;
        com.liulishuo.sprout.homepage.home.history_course.HistoryCourseAixViewModel viewModel = this.viewModel;

        // 0x1f is the union of all five input bits; when none is set, nothing below runs.
        if ((dirtyFlags & 0x1fL) != 0) {


            // Mask 0x19 is 0x10 full refresh | 0x8 new model | 0x1 isEmpty changed, so a change to
            // isError alone (0x2) skips this section.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isEmpty()
                        viewModelIsEmpty = viewModel.isEmpty();
                    }
                    // Registering under slot 0 moves the observer to the current LiveData, or
                    // drops it when the model is null.
                    updateLiveDataRegistration(0, viewModelIsEmpty);


                    // read viewModel.isEmpty().getValue()
                    viewModelIsEmptyGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsEmpty != null ? viewModelIsEmpty.getValue() : null);
                // The 0x400 or 0x200 bit records which branch the value took; safeUnbox maps a
                // null model, LiveData or value to false, so the index 2 layout falls to GONE.
                if((dirtyFlags & 0x19L) != 0) {
                    if(viewModelIsEmptyGetValue) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }


                    // read viewModel.isEmpty().getValue() ? View.VISIBLE : View.GONE
                    viewModelIsEmptyViewVISIBLEViewGONE = viewModelIsEmptyGetValue ? View.VISIBLE : View.GONE;
            }
            // Mask 0x1a pairs the isError bit 0x2 with full refresh and new model.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isError()
                        viewModelIsError = viewModel.isError();
                    }
                    updateLiveDataRegistration(1, viewModelIsError);


                    // read viewModel.isError().getValue()
                    viewModelIsErrorGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsError != null ? viewModelIsError.getValue() : null);
                if((dirtyFlags & 0x1aL) != 0) {
                    if(viewModelIsErrorGetValue) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }


                    // read viewModel.isError().getValue() ? View.VISIBLE : View.GONE
                    viewModelIsErrorViewVISIBLEViewGONE = viewModelIsErrorGetValue ? View.VISIBLE : View.GONE;
            }
            // Mask 0x1c does the same for the isNormal bit 0x4.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isNormal()
                        viewModelIsNormal = viewModel.isNormal();
                    }
                    updateLiveDataRegistration(2, viewModelIsNormal);


                    // read viewModel.isNormal().getValue()
                    viewModelIsNormalGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsNormal != null ? viewModelIsNormal.getValue() : null);
                if((dirtyFlags & 0x1cL) != 0) {
                    if(viewModelIsNormalGetValue) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // read viewModel.isNormal().getValue() ? View.VISIBLE : View.GONE
                    viewModelIsNormalViewVISIBLEViewGONE = viewModelIsNormalGetValue ? View.VISIBLE : View.GONE;
            }
        }
        // Visibilities are applied with the same masks, so each view is touched only when its
        // input may have changed.
        if ((dirtyFlags & 0x1cL) != 0) {

            this.expandableList.setVisibility(viewModelIsNormalViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            this.mboundView2.setVisibility(viewModelIsEmptyViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            this.mboundView3.setVisibility(viewModelIsErrorViewVISIBLEViewGONE);
        }
        // Only a full refresh sets the listener, and the callback it sets is final.
        if ((dirtyFlags & 0x10L) != 0) {

            this.requestText.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int position, View view) {
        // Reads the field once into a local so a concurrent setViewModel cannot null it between
        // the check and the call; a click with no model does nothing.
        com.liulishuo.sprout.homepage.home.history_course.HistoryCourseAixViewModel viewModel = this.viewModel;
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            viewModel.request();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
