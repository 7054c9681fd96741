/*
 * Declares the data binding base for the camera scan layout. A subclass maps the inflated view
 * tree and passes each view, by typed parameter, to the single constructor. That constructor hands
 * the binding component, root and local field count to ViewDataBinding, then keeps the four fade
 * views and the camera preview as public final fields. Callers read these fields after
 * construction.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

import com.vallero.homeserviceswebkittemplate.shared.views.CameraTextureView;

public abstract class CameraScanBinding extends ViewDataBinding {

    public final View bottomFade;
    public final View leftFade;
    public final PreviewView previewView;
    public final View rightFade;
    public final View topFade;

    /**
     * Parameter order is a contract with the subclass, which casts array slots into these
     * positions; reordering here without matching that call puts the wrong view into a field or
     * fails a cast.
     */
    protected CameraScanBinding(Object bindingComponent, View root, int localFieldCount, View bottomFade, View leftFade,
            PreviewView previewView, AppCompatTextView qrScanDoneButton,
            AppCompatTextView qrScanHeader, AppCompatTextView qrScanningText, AppCompatTextView qrTips,
            AppCompatImageView qrTipsArrow, ConstraintLayout qrTipsBackground, Guideline qrTipsBackgroundBottomGuideline, MotionLayout qrTipsContainer,
            Guideline qrTipsContainerTopGuideline, Guideline qrTipsTextGuideline, AppCompatTextView qrTipsTitle, View rightFade,
            AppCompatImageView scanPreviewBackgroundImage, LinearLayout scanningError,
            CameraTextureView textureView, View topFade) {
        super(bindingComponent, root, localFieldCount);
        this.bottomFade = bottomFade;
        this.leftFade = leftFade;
        this.previewView = previewView;
        this.rightFade = rightFade;
        this.topFade = topFade;
    }
}
