/*
 * Declares the data binding base for the visualizer layout. The constructor takes the layout's
 * views in a fixed order and forwards the binding component, root and local field count to
 * ViewDataBinding. It keeps the three VisualizerButton actions and their dividers, the
 * more-options help text, the explanation background, the loading indicator, the general help text
 * and the MotionLayout root as public final fields. The subclass builds the argument list from its
 * mapped array, so the parameter order here and the casts there must change together.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.vallero.homeserviceswebkittemplate.shared.visualizer.VisualizerButton;

public abstract class VisualizerBinding extends ViewDataBinding {

    public final VisualizerButton addToCartButton;
    public final View addToCartDivider;
    public final View explanationBackground;
    public final VisualizerButton moreOptionsButton;
    public final AppCompatTextView moreOptionsHelpText;
    public final View moreOptionsDivider;
    public final MotionLayout rootLayout;
    public final View productLoadingIndicator;
    public final VisualizerButton snapAndShareButton;
    public final View snapAndShareDivider;
    public final AppCompatTextView visualizerHelpText;

    protected VisualizerBinding(Object bindingComponent, View root, int localFieldCount, VisualizerButton addToCartButton, AppCompatTextView addToCartHelpText, View addToCartDivider,
            AppCompatImageView closeVisualizer, View explanationBackground, VisualizerButton moreOptionsButton, AppCompatTextView moreOptionsHelpText,
            View moreOptionsDivider, MotionLayout rootLayout, View productLoadingIndicator, RelativeLayout productLoadingView, VisualizerButton snapAndShareButton,
            AppCompatTextView snapAndShareHelpText, View snapAndShareDivider, FragmentContainerView visualizerContainer, AppCompatTextView visualizerHelpText) {
        super(bindingComponent, root, localFieldCount);
        this.addToCartButton = addToCartButton;
        this.addToCartDivider = addToCartDivider;
        this.explanationBackground = explanationBackground;
        this.moreOptionsButton = moreOptionsButton;
        this.moreOptionsHelpText = moreOptionsHelpText;
        this.moreOptionsDivider = moreOptionsDivider;
        // The root of this layout is a MotionLayout; the subclass passes its slot 0 here and later
        // clears this view's tag.
        this.rootLayout = rootLayout;
        this.productLoadingIndicator = productLoadingIndicator;
        this.snapAndShareButton = snapAndShareButton;
        this.snapAndShareDivider = snapAndShareDivider;
        this.visualizerHelpText = visualizerHelpText;
    }
}
