/*
 * Concrete binding for the today-course layout. Its constructor maps the inflated tree into 19
 * slots (the root at 0, the rest by id through sViewsWithIds). It passes them to the superclass in
 * parameter order and queues an initial rebind. The layout has no variables or observed fields, so
 * a binding pass only snapshots and clears the dirty bits and touches no view.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.parentcenter.ShadowContainer;

@SuppressWarnings("All")
public class FragmentTodayCourseBindingImpl extends FragmentTodayCourseBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    // Slot numbers run from 1 to 18. They do not follow the alphabetical order of the superclass
    // constructor's parameters.
    sViewsWithIds.put(R.id.learn_more_btn, 1);
    sViewsWithIds.put(R.id.learn_more_finish_btn, 2);
    sViewsWithIds.put(R.id.cv_aix_course, 3);
    sViewsWithIds.put(R.id.ll_main_container, 4);
    sViewsWithIds.put(R.id.tv_aix_name, 5);
    sViewsWithIds.put(R.id.main_course_list, 6);
    sViewsWithIds.put(R.id.view_separate_line, 7);
    sViewsWithIds.put(R.id.ll_secondary_container, 8);
    sViewsWithIds.put(R.id.tv_phonics_name, 9);
    sViewsWithIds.put(R.id.secondary_course_list, 10);
    sViewsWithIds.put(R.id.game_entry, 11);
    sViewsWithIds.put(R.id.ll_game_activity, 12);
    sViewsWithIds.put(R.id.iv_game_activity_icon, 13);
    sViewsWithIds.put(R.id.tv_game_activity_name, 14);
    sViewsWithIds.put(R.id.game_entry_anim_light, 15);
    sViewsWithIds.put(R.id.history_entry, 16);
    sViewsWithIds.put(R.id.reBuy_block, 17);
    sViewsWithIds.put(R.id.tv_rebuy_text, 18);
  }

  @NonNull
  private final LinearLayout mboundView0;

  public FragmentTodayCourseBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 19 slots: the root at 0 plus indices 1 to 18 from the id table.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
  }

  private FragmentTodayCourseBindingImpl(DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    // Arguments follow parameter order, not slot order: for example, cvAixCourse comes from slot 3
    // and learnMoreBtn from slot 1. Adding a view therefore means editing both the id table and
    // this call.
    super(bindingComponent, root, 0, (ShadowContainer) bindings[3], (FrameLayout) bindings[11], (ImageView) bindings[15], (LinearLayout) bindings[16], (ImageView) bindings[13], (TextView) bindings[1], (TextView) bindings[2], (LinearLayout) bindings[12], (LinearLayout) bindings[4], (LinearLayout) bindings[8], (RecyclerView) bindings[6], (LinearLayout) bindings[17], (RecyclerView) bindings[10], (TextView) bindings[5], (TextView) bindings[14], (TextView) bindings[9], (TextView) bindings[18], (View) bindings[7]);
    this.mboundView0 = (LinearLayout) bindings[0];
    // Clears the root's tag once the root has been mapped into slot 0.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
          // Flag 0 is the only bit; setting it keeps hasPendingBindings true until the next
          // executeBindings.
          mDirtyFlags = 0x1L;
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
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Reports true for every variable id without storing anything, since there is no variable to
    // assign.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Clearing the bits under the lock is the whole pass; no view is updated afterwards.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
  flag mapping end*/
}
