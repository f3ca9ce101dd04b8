/*
 * Fills one episode row from a HistoryPhonicsEpisodeItemController. The controller's episodeData
 * gives the title and coverImageUrl, and its goToStudy method becomes the root layout's click
 * handler. setController sets dirty bit 0x1 and asks for a rebind. executeBindings then takes the
 * bits and, when either 0x1 or 0x2 is set, reads through the controller and writes the image,
 * listener and title. One OnClickListenerImpl is made lazily and re-pointed at the current
 * controller on each pass.
 */
package com.liulishuo.sprout.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.liulishuo.thanos.user.behavior.HookActionEvent;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ItemLearnedPhonicsEpisodeBindingImpl extends ItemLearnedPhonicsEpisodeBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;
    /**
     * Created on first need and kept, so each later pass re-points the same listener instead of
     * allocating a new one.
     */
    private ItemLearnedPhonicsEpisodeBindingImpl.OnClickListenerImpl mControllerGoToStudyAndroidViewViewOnClickListener;

    public ItemLearnedPhonicsEpisodeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots in layout order: 0 the root RelativeLayout, 1 the cover image, 2 the title
        // text.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemLearnedPhonicsEpisodeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1 and 2 go to the superclass fields first, which is why the lines below can read
        // this.coverImage and this.titleText.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.coverImage.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // The first pass has no controller, so the title is cleared, ImageHelper receives a null
        // URL and the root gets no click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 falls inside the 0x3 mask just as 0x1 does, so the next pass rewrites the
                // image, title and listener.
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
        // Only the controller id is handled; other ids return false so the caller can tell nothing
        // was set.
        boolean variableSet = true;
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setController(@Nullable com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController controller) {
        // The views change only when the scheduled executeBindings runs, not inside this setter.
        this.mcontroller = controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.liulishuo.sprout.BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so changes inside episodeData reach the views only through
        // setController or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the bits under the lock means a setter called during this pass
        // schedules a new one rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String episodeDataTitle = null;
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController.UIData episodeData = null;
        com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController controller = mcontroller;
        java.lang.String episodeDataCoverImageUrl = null;
        ItemLearnedPhonicsEpisodeBindingImpl.OnClickListenerImpl controllerGoToStudyListener = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null controller the listener and episodeData stay null, so the row below
                // loses its click handler and shows an empty title.
                if (controller != null) {
                    // read controller::goToStudy
                    controllerGoToStudyListener = (((mControllerGoToStudyAndroidViewViewOnClickListener == null) ? (mControllerGoToStudyAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerGoToStudyAndroidViewViewOnClickListener).setValue(controller));
                    // read controller.episodeData
                    episodeData = controller.getEpisodeData();
                }


                if (episodeData != null) {
                    // read controller.episodeData.title
                    episodeDataTitle = episodeData.getTitle();
                    // read controller.episodeData.coverImageUrl
                    episodeDataCoverImageUrl = episodeData.getCoverImageUrl();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The cover view and its URL, null when there is no data, are handed to
            // ImageHelper.loadImageUrl.
            com.liulishuo.sprout.homepage.home.utils.ImageHelper.loadImageUrl(this.coverImage, episodeDataCoverImageUrl);
            // Passing null removes the handler, while a non-null listener also makes the row
            // clickable.
            this.rootLayout.setOnClickListener(controllerGoToStudyListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, episodeDataTitle);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * This is the controller whose goToStudy runs on click; it is replaced on each binding
         * pass that has a controller.
         */
        private com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController value;
        public OnClickListenerImpl setValue(com.liulishuo.sprout.homepage.home.history_course.HistoryPhonicsEpisodeItemController value) {
            this.value = value;
            // Returns itself only for a non-null controller, so a null one yields no listener
            // rather than one with nothing to call.
            return value == null ? null : this;
        }
        @Override
        @SensorsDataInstrumented
        public void onClick(android.view.View arg0) {
            // value comes from a non-null controller before this listener is handed out. goToStudy
            // runs first, then the two tracking calls record the same clicked view.
            value.goToStudy(arg0);
            HookActionEvent.INSTANCE.trackViewClick(arg0);
            SensorsDataAutoTrackHelper.trackViewOnClick(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
