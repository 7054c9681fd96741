/*
 * Builds the visualizer binding. The static table gives 15 view ids slots 1 to 15, and mapBindings
 * fills a 16-slot array with the root in slot 0. The private constructor casts each slot into the
 * base constructor, then tags the root and requests the first rebind. State lives in one
 * dirty-flag long under this object's lock: invalidateAll sets it, executeBindings clears it and
 * hasPendingBindings reports whether it is non-zero. No variables or observed fields exist, so
 * rebinding changes no view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class VisualizerBindingImpl extends VisualizerBinding  {

    @androidx.annotation.Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @androidx.annotation.Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Ids are listed with their slot numbers; a new view needs an unused slot and a matching
        // larger count in mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.afw.retail.R.id.visualizerContainer, 1);
        sViewsWithIds.put(com.afw.retail.R.id.moreOptions, 2);
        sViewsWithIds.put(com.afw.retail.R.id.snapAndShare, 3);
        sViewsWithIds.put(com.afw.retail.R.id.addToCart, 4);
        sViewsWithIds.put(com.afw.retail.R.id.explinationTextBackground, 5);
        sViewsWithIds.put(com.afw.retail.R.id.moreOptionsHelpText, 6);
        sViewsWithIds.put(com.afw.retail.R.id.moreOptionsHelperDivider, 7);
        sViewsWithIds.put(com.afw.retail.R.id.snapAndShareHelpText, 8);
        sViewsWithIds.put(com.afw.retail.R.id.snapAndShareHelperDivider, 9);
        sViewsWithIds.put(com.afw.retail.R.id.addToCartHelpText, 10);
        sViewsWithIds.put(com.afw.retail.R.id.addToCartHelperDivider, 11);
        sViewsWithIds.put(com.afw.retail.R.id.visualizerHelpText, 12);
        sViewsWithIds.put(com.afw.retail.R.id.productLoadingView, 13);
        sViewsWithIds.put(com.afw.retail.R.id.productLoadingIndicator, 14);
        sViewsWithIds.put(com.afw.retail.R.id.closeVisualizer, 15);
    }

    public VisualizerBindingImpl(@androidx.annotation.NonNull DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // 16 is the root plus the 15 ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private VisualizerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base parameter order: addToCart sits at 4, so bindings[4] becomes
        // addToCartButton, explinationTextBackground at 5 becomes explanationBackground, and
        // closeVisualizer at 15 fills the closeVisualizer parameter.
        super(bindingComponent, root, 0
            , (com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerButton) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (android.view.View) bindings[11]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[15]
            , (android.view.View) bindings[5]
            , (com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerButton) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (android.view.View) bindings[7]
            , (androidx.constraintlayout.motion.widget.MotionLayout) bindings[0]
            , (android.view.View) bindings[14]
            , (android.widget.RelativeLayout) bindings[13]
            , (com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerButton) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (android.view.View) bindings[9]
            , (androidx.fragment.app.FragmentContainerView) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            );
        // Uses the rootLayout field the base constructor just set from slot 0; setRootTag then
        // ties this binding to the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until the rebind requested by invalidateAll has run
            // executeBindings.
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

    /**
     * No field ids are observed, so every change report returns false and requests nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Clears all flags under the lock; there are no expressions to evaluate.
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
