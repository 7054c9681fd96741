/*
 * Builds the overlay card binding. The static table gives six view ids slots 1 to 6, mapBindings
 * fills a seven-slot array with the root in slot 0, and the private constructor casts each slot
 * into the base constructor before tagging the root. The dirty-flag long is set by invalidateAll,
 * read by hasPendingBindings and cleared by executeBindings, all under this object's lock. With no
 * variables or observed fields, a rebind does nothing else.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class OverlayCardBindingImpl extends OverlayCardBinding  {

    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.afw.retail.R.id.overlayCard, 1);
        sViewsWithIds.put(com.afw.retail.R.id.overlayContentMotionLayout, 2);
        sViewsWithIds.put(com.afw.retail.R.id.overlayClose, 3);
        sViewsWithIds.put(com.afw.retail.R.id.overlayHeader, 4);
        sViewsWithIds.put(com.afw.retail.R.id.overlaySubHeader, 5);
        sViewsWithIds.put(com.afw.retail.R.id.overlayImage, 6);
    }

    public OverlayCardBindingImpl(@androidx.annotation.NonNull DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // 7 is the root plus the six ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private OverlayCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots go in base parameter order: overlayClose is at 3 in the table, so bindings[3]
        // fills closeButton, and bindings[0], the root, fills rootLayout.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.motion.widget.MotionLayout) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            );
        // rootLayout was assigned by the base constructor, so it is ready here; its tag is cleared
        // before setRootTag attaches this binding to the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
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
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable) {
        // The layout declares no variables, so none is set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * Leaves bit 0 set and asks for a rebind, after which executeBindings zeroes the flags.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
