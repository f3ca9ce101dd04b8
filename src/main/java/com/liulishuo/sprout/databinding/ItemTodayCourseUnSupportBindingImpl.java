/*
 * Implements the unsupported-item binding. It maps two views, the root container and a frame
 * layout, and evaluates no expressions. setController only stores the controller, without setting
 * dirty bits, requesting a rebind or notifying observers. invalidateAll still requests a rebind,
 * and executeBindings only clears the mask.
 */
package com.liulishuo.sprout.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.liulishuo.sprout.R;
import com.liulishuo.sprout.homepage.home.today_course.ItemUnSupportController;

public class ItemTodayCourseUnSupportBindingImpl extends ItemTodayCourseUnSupportBinding {

    @Nullable
    private static final IncludedLayouts includedLayouts = null;
    @Nullable
    private static final SparseIntArray viewIndexById = new SparseIntArray();

    static {
        // The frame is found by id into slot 1; slot 0 is the root container, whose tag is cleared
        // in the constructor.
        viewIndexById.put(R.id.iv_learned_class, 1);
    }

    @NonNull
    private final RelativeLayout container;
    /**
     * Holds -1 until the constructor's invalidateAll sets it to 0x2.
     */
    private long dirtyFlags = -1;

    public ItemTodayCourseUnSupportBindingImpl(@Nullable final DataBindingComponent bindingComponent,
            @NonNull final View root) {
        // 2 is the number of view slots mapped from the tree.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 2, includedLayouts, viewIndexById));
    }

    private ItemTodayCourseUnSupportBindingImpl(final DataBindingComponent bindingComponent,
            final View root, final Object[] bindings) {
        // Zero observed fields, so onFieldChange always returns false.
        super(bindingComponent, root, 0, (FrameLayout) bindings[1]);
        container = (RelativeLayout) bindings[0];
        container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True after invalidateAll until the next pass runs; setController never sets bits, so
            // it never makes this true.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        if (com.liulishuo.sprout.BR.controller == variableId) {
            setController((ItemUnSupportController) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setController(@Nullable final ItemUnSupportController Controller) {
        // Only stored: with no rebind or property notification, getController reflects it but no
        // view changes.
        this.mController = Controller;
  }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        final long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Clearing the mask is the whole pass, as no view in this layout is bound to an
            // expression.
            this.dirtyFlags = 0;
        }
    }
}
