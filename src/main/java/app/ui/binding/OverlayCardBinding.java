/*
 * Declares the data binding base for the overlay card layout. Its constructor forwards the binding
 * component, root and local field count to ViewDataBinding, then keeps the close button, root
 * ConstraintLayout, content MotionLayout, header, image and sub-header as public final fields. The
 * subclass supplies each view in parameter order after mapping the tree.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class OverlayCardBinding extends ViewDataBinding {

    public final AppCompatTextView closeButton;
    public final ConstraintLayout rootLayout;
    public final MotionLayout contentLayout;
    public final AppCompatTextView header;
    public final AppCompatImageView image;
    public final AppCompatTextView subHeader;

    /**
     * rootLayout is both a public field here and the view whose tag the subclass clears.
     */
    protected OverlayCardBinding(Object bindingComponent, View root, int localFieldCount, CardView overlayCard, AppCompatTextView closeButton, ConstraintLayout rootLayout,
            MotionLayout contentLayout, AppCompatTextView header, AppCompatImageView image, AppCompatTextView subHeader) {
        super(bindingComponent, root, localFieldCount);
        this.closeButton = closeButton;
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.header = header;
        this.image = image;
        this.subHeader = subHeader;
    }
}
