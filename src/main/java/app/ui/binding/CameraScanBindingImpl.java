/*
 * Builds the camera scan binding from an inflated root. The static table gives each view id a
 * slot, mapBindings fills a 20-slot array from the tree, and the private constructor casts the
 * slots into the base constructor before tagging the root. A single long of dirty flags, guarded
 * by this object's monitor, tracks pending work: invalidateAll sets it and asks for a rebind,
 * executeBindings clears it, and hasPendingBindings reads it. The layout has no variables or
 * observed fields, so a rebind only resets the flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class CameraScanBindingImpl extends CameraScanBinding  {

    /**
     * No included layouts, so mapBindings receives null for them.
     */
    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each id maps to its index in the bindings array; slot 0 is kept for the root, so the 19
        // ids use 1 to 19.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.afw.retail.R.id.textureView, 1);
        sViewsWithIds.put(com.afw.retail.R.id.previewView, 2);
        sViewsWithIds.put(com.afw.retail.R.id.top_fade, 3);
        sViewsWithIds.put(com.afw.retail.R.id.bottom_fade, 4);
        sViewsWithIds.put(com.afw.retail.R.id.left_fade, 5);
        sViewsWithIds.put(com.afw.retail.R.id.right_fade, 6);
        sViewsWithIds.put(com.afw.retail.R.id.scan_preview_background_image, 7);
        sViewsWithIds.put(com.afw.retail.R.id.qrScanningText, 8);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_container, 9);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_background, 10);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_title, 11);
        sViewsWithIds.put(com.afw.retail.R.id.qrTips, 12);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_text_guideline, 13);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_arrow, 14);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_background_bottom_guideline, 15);
        sViewsWithIds.put(com.afw.retail.R.id.qr_tips_container_top_guideline, 16);
        sViewsWithIds.put(com.afw.retail.R.id.scanningError, 17);
        sViewsWithIds.put(com.afw.retail.R.id.qrScanHeader, 18);
        sViewsWithIds.put(com.afw.retail.R.id.qrScanDoneButton, 19);
    }
    // views
    @androidx.annotation.NonNull
    private final ConstraintLayout rootLayout;

    public CameraScanBindingImpl(@androidx.annotation.NonNull DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // 20 is the array size, the root plus the 19 mapped ids; it must stay above every index in
        // the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private CameraScanBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order, not slot order: bottom_fade is at 4
        // in the table, so bindings[4] fills bottomFade, and textureView at 1 fills the
        // textureView parameter near the end.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[4]
            , (android.view.View) bindings[5]
            , (androidx.camera.view.PreviewView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[19]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[14]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (androidx.constraintlayout.motion.widget.MotionLayout) bindings[9]
            , (androidx.constraintlayout.widget.Guideline) bindings[16]
            , (androidx.constraintlayout.widget.Guideline) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (android.view.View) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[17]
            , (com.vallero.homeserviceswebkittemplate.shared.views.CameraTextureView) bindings[1]
            , (android.view.View) bindings[3]
            );
        // Slot 0 holds the root view itself, which in this layout is a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root's tag is cleared first, then setRootTag stores this binding on the root so the
        // library can find the binding from the view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests the first rebind, so hasPendingBindings is true
        // until executeBindings runs.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock that invalidateAll and executeBindings write under, so a
        // rebind on another thread is seen whole.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable) {
        // The layout declares no variables.
        return false;
    }

    /**
     * With no observable fields bound, the switch has no cases and false tells the base class no
     * rebind is needed.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * Before the constructor's call the flags hold all ones from their initializer; afterwards
     * only bit 0 is set. The flag is set before requestRebind so the scheduled executeBindings
     * finds work pending.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * There is nothing to bind beyond the views, so running the bindings only clears the flags.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
