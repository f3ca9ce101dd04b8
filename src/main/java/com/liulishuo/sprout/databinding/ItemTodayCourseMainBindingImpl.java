/*
 * Applies a controller's UI data to the today-course main item. setController or invalidateAll
 * mark dirty bits and request a rebind. executeBindings later snapshots and clears those bits,
 * pulls a UIData snapshot from the controller, and pushes text, image, visibility, colour, enabled
 * state and a shared click listener onto the cached views. The views are located once in the
 * constructor and kept in final fields. One OnClickListenerImpl is reused across rebinds and
 * forwards taps on the root and on tagText to the controller's onItemClick before the
 * click-tracking calls.
 */
package com.liulishuo.sprout.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainController;
import com.liulishuo.sprout.homepage.home.utils.ImageHelper;
import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ItemTodayCourseMainBindingImpl extends ItemTodayCourseMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 10 of the bindings array is the view with id iv_learned_class, which the
        // constructor hands to the base class as container.
        sViewsWithIds.put(R.id.iv_learned_class, 10);
    }

    // variables
    private OnClickListenerImpl mControllerOnClickAndroidViewViewOnClickListener;
    // state
    private long mDirtyFlags = -1L;
    // views
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final ImageView mboundView1;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView4;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final TextView mboundView6;
    @NonNull
    private final TextView mboundView7;
    @NonNull
    private final TextView mboundView8;

    public ItemTodayCourseMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps the inflated hierarchy into an 11-slot array (indices 0 to 10), which the private
        // constructor unpacks by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private ItemTodayCourseMainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[9]
            , (FrameLayout) bindings[10]
            );
        this.tagText.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (TextView) bindings[8];
        this.mboundView8.setTag(null);
        setRootTag(root);
        // Leaves only bit 0x2 set and schedules the first binding pass, so hasPendingBindings
        // reports true until executeBindings runs with whatever controller exists by then.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Plain assignment discards other pending bits. executeBindings treats 0x1 and 0x2
            // alike, so nothing is lost.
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
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((ItemTodayCourseMainController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable ItemTodayCourseMainController Controller) {
        // The views change only when the scheduled rebind runs, and getUiData is read at that
        // moment. onFieldChange observes nothing, so later changes inside the same controller need
        // another setController or invalidateAll to show.
        this.controller = Controller;
        synchronized(this) {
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
        long dirtyFlags;
        // Snapshot and clear under one lock, so a setController arriving during binding sets a
        // fresh bit and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ItemTodayCourseMainController controller = this.controller;
        String time = null;
        Drawable tagTextBackground = null;
        int tagTextVisibility = 0;
        // Bit 0x1 (controller set) and bit 0x2 (invalidateAll) both mean a full refresh of every
        // view.
        long controllerDirtyFlags = dirtyFlags & 0x3L;
        String title;
        String buttonText;
        int labelVisibility;
        int titleColor;
        String level;
        String imageUrl;
        int statusTextVisibility;
        OnClickListenerImpl listener;
        int badgeVisibility;
        int tagVisibility;
        boolean enabled;

        if (controllerDirtyFlags != 0) {
            ItemTodayCourseMainController.UIData data;
            if (controller != null) {
                data = controller.getUiData();
                OnClickListenerImpl listenerImpl = this.mControllerOnClickAndroidViewViewOnClickListener;
                if (listenerImpl == null) {
                    listenerImpl = new OnClickListenerImpl();
                    this.mControllerOnClickAndroidViewViewOnClickListener = listenerImpl;
                }
                // The shared listener is pointed at the current controller instead of allocating
                // one per pass. Because controller is non-null here, setValue returns the listener
                // itself.
                listener = listenerImpl.setValue(controller);
            } else {
                listener = null;
                data = null;
            }
            boolean badgeVisible;
            boolean labelVisible;
            boolean statusTextVisible;
            boolean tagVisible;
            if (data != null) {
                time = data.getTime();
                badgeVisible = data.isBadgeVisible();
                labelVisible = data.isLabelVisible();
                statusTextVisible = data.isStatusTextVisible();
                title = data.getTitle();
                tagVisible = data.isTagVisible();
                level = data.getLevel();
                enabled = data.isEnabled();
                imageUrl = data.getImageUrl();
                buttonText = data.getButtonText();
            } else {
                buttonText = null;
                title = null;
                level = null;
                imageUrl = null;
                badgeVisible = false;
                labelVisible = false;
                statusTextVisible = false;
                tagVisible = false;
                enabled = false;
            }
            if (controllerDirtyFlags != 0) {
                dirtyFlags |= badgeVisible ? 0x20L : 0x10L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= labelVisible ? 0x80L : 0x40L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (statusTextVisible) {
                    dirtyFlags = dirtyFlags | 0x200L | 0x2000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x100L | 0x1000L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= tagVisible ? 0x8L : 0x4L;
            }
            if ((dirtyFlags & 0x3L) != 0) {
                if (enabled) {
                    dirtyFlags = dirtyFlags | 0x800L | 0x8000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x400L | 0x4000L;
                }
            }
            // Badge, label and tag use INVISIBLE so they keep their layout space, while the status
            // text uses GONE and collapses.
            badgeVisibility = badgeVisible ? View.VISIBLE : View.INVISIBLE;
            labelVisibility = labelVisible ? View.VISIBLE : View.INVISIBLE;
            statusTextVisibility = statusTextVisible ? View.VISIBLE : View.GONE;
            // the tag button is hidden while the status text is shown
            tagTextVisibility = statusTextVisible ? View.GONE : View.VISIBLE;
            tagVisibility = tagVisible ? View.VISIBLE : View.INVISIBLE;
            // Example: enabled true gives the orange 27dp background and the dft_font title
            // colour; enabled false gives the gray 28dp background and gray_font.
            if (enabled) {
                tagTextBackground = getDrawableFromResource(this.tagText, R.drawable.bg_corner_27dp_orange_ffb400);
            } else {
                tagTextBackground = getDrawableFromResource(this.tagText, R.drawable.bg_corner_28dp_gray_dddddd);
            }
            titleColor = enabled ? getColorFromResource(this.mboundView5, R.color.dft_font) : getColorFromResource(this.mboundView5, R.color.gray_font);
        } else {
            // Reached only when no bit in 0x3 is set. The block below is then skipped, so these
            // defaults never reach the views.
            listener = null;
            imageUrl = null;
            buttonText = null;
            title = null;
            level = null;
            time = null;
            enabled = false;
            tagVisibility = 0;
            badgeVisibility = 0;
            labelVisibility = 0;
            titleColor = 0;
            statusTextVisibility = 0;
        }
        // Every view is rewritten on each pass, not only those whose values changed. The root and
        // tagText share the same listener and enabled state.
        if ((dirtyFlags & 0x3L) != 0) {
            this.tagText.setVisibility(tagTextVisibility);
            ViewBindingAdapter.setBackground(this.tagText, tagTextBackground);
            this.tagText.setEnabled(enabled);
            this.tagText.setOnClickListener(listener);
            TextViewBindingAdapter.setText(this.tagText, buttonText);
            this.mboundView0.setEnabled(enabled);
            this.mboundView0.setOnClickListener(listener);
            ImageHelper.loadImageUrl(this.mboundView1, imageUrl);
            this.mboundView2.setVisibility(tagVisibility);
            this.mboundView3.setVisibility(labelVisibility);
            this.mboundView4.setVisibility(badgeVisibility);
            TextViewBindingAdapter.setText(this.mboundView5, title);
            this.mboundView5.setTextColor(titleColor);
            TextViewBindingAdapter.setText(this.mboundView6, level);
            TextViewBindingAdapter.setText(this.mboundView7, time);
            this.mboundView8.setVisibility(statusTextVisibility);
        }
    }

    // Listener Stub Implementations
        public static class OnClickListenerImpl implements View.OnClickListener{
            private ItemTodayCourseMainController value;
            /**
             * The returned null for a null controller lets a caller clear a view's click handler
             * with the same call that retargets the listener.
             */
            public OnClickListenerImpl setValue(ItemTodayCourseMainController value) {
                this.value = value;
                return value == null ? null : this;
            }
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // The controller runs first, so an exception from onItemClick skips both tracking
                // calls. value is always set from a non-null controller before the listener is
                // installed.
                this.value.onItemClick(view);
                HookActionEvent.INSTANCE.trackViewClick(view);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        }
}
