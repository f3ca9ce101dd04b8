/*
 * Fills the course guide layout from its view model. Setters and LiveData callbacks set bits in a
 * dirty mask and request a rebind, and executeBindings later snapshots and clears that mask and
 * pushes the guide text into one text view. The text view shows the current guideText value and is
 * GONE while that value is null, VISIBLE otherwise. The guideText LiveData is registered under
 * local field 0, so each change to its value sets flag 0x1 and schedules the same pass again.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.liulishuo.sprout.R;

/**
 * Binding implementation for fragment_course_guide, as the data binding compiler writes it (the
 * tree lacked it). binding_1 shows viewModel.guideText and is gone while the text is null;
 * recycler_view is found by id. guideText is LiveData, so the view follows it once a lifecycle
 * owner is set.
 */
public class FragmentCourseGuideBindingImpl extends FragmentCourseGuideBinding  {

    /**
     * The layout includes no other layouts, so null goes to mapBindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots in the bindings array for views that carry no binding_N tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // recycler_view takes slot 2, after the tagged root in slot 0 and the tagged text view in
        // slot 1.
        sViewsWithIds.put(R.id.recycler_view, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * The text view tagged binding_1; it receives both the guide text and its visibility.
     */
    @NonNull
    private final android.widget.TextView mboundView1;
    // variables
    // values
    // listeners
    // Inverse Binding Event Handlers

    public FragmentCourseGuideBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns 3 views, indexed by tag number or by
        // the slot given in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentCourseGuideBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed slot is reserved, and it is used for the guideText LiveData as local field
        // 0.
        super(bindingComponent, root, 1
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the binding_N marker tags; setRootTag then tags the root so bind() on the root
        // view finds this binding again.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // listeners
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones initial mask with only the invalidateAll bit, which still
                // lies inside the 0x7 mask, so the next pass rewrites every view.
                mDirtyFlags = 0x4L;
        }
        // Schedules executeBindings for a later frame rather than running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a pass is still owed; executeBindings resets the mask to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the viewModel variable is known here; any other id returns false and leaves the
        // binding untouched.
        if (com.liulishuo.sprout.BR.viewModel == variableId) {
            setViewModel((com.liulishuo.sprout.homepage.home.courseGuide.CourseGuideViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.liulishuo.sprout.homepage.home.courseGuide.CourseGuideViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 marks the view model as changed. The lock guards mDirtyFlags, which
            // executeBindings reads and clears under the same lock.
            mDirtyFlags |= 0x2L;
        }
        // Notifies listeners of this binding's own bindable viewModel property before the rebind
        // is scheduled.
        notifyPropertyChanged(com.liulishuo.sprout.BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the only observed field, the guideText LiveData that executeBindings
                // registers.
                return onChangeViewModelGuideText((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelGuideText(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelGuideText, int fieldId) {
        // A LiveData value change arrives with fieldId BR._all. Returning true makes the base
        // class request a rebind, so the new text reaches the view.
        if (fieldId == com.liulishuo.sprout.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the mask in one locked step, so bits set while this pass runs start
            // a later pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelGuideText = null;
        boolean viewModelGuideTextJavaLangObjectNull = false;
        java.lang.String viewModelGuideTextGetValue = null;
        int viewModelGuideTextJavaLangObjectNullViewGONEViewVISIBLE = 0;
        // Reads the view model once, so the whole pass works from the same instance.
        com.liulishuo.sprout.homepage.home.courseGuide.CourseGuideViewModel viewModel = mViewModel;

        // 0x7 covers flags 0 to 2, so a change to guideText, to the view model or an invalidateAll
        // rewrites the text view.
        if ((dirtyFlags & 0x7L) != 0) {



                // With a null view model guideText stays null, so the text is cleared and the view
                // hidden.
                if (viewModel != null) {
                    // read viewModel.guideText
                    viewModelGuideText = viewModel.getGuideText();
                }
                // Called even with null: it moves the slot-0 observer onto the current LiveData
                // and drops the old one, so a replaced view model no longer drives the view.
                updateLiveDataRegistration(0, viewModelGuideText);


                // Reads the current value; a LiveData holding nothing yet gives null here.
                if (viewModelGuideText != null) {
                    // read viewModel.guideText.getValue()
                    viewModelGuideTextGetValue = viewModelGuideText.getValue();
                }


                // read viewModel.guideText.getValue() == null
                viewModelGuideTextJavaLangObjectNull = (viewModelGuideTextGetValue) == (null);
            if((dirtyFlags & 0x7L) != 0) {
                // Example: guideText holding "Start here" yields that text and VISIBLE, while a
                // null value yields null text and GONE.
                if(viewModelGuideTextJavaLangObjectNull) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // read viewModel.guideText.getValue() == null ? View.GONE : View.VISIBLE
                viewModelGuideTextJavaLangObjectNullViewGONEViewVISIBLE = ((viewModelGuideTextJavaLangObjectNull) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // batch finished
        if ((dirtyFlags & 0x7L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelGuideTextGetValue);
            // Text and visibility both come from the same snapshot, so a null value clears the
            // text and hides the view in the same pass.
            this.mboundView1.setVisibility(viewModelGuideTextJavaLangObjectNullViewGONEViewVISIBLE);
        }
    }
    // Listener Stub Implementations
    // callback impls
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.guideText
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null (invalidateAll)
        flag 3 (0x8L): guideText != null: View.VISIBLE
        flag 4 (0x10L): guideText == null: View.GONE
    flag mapping end*/
    //end
}
