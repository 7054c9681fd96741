/*
 * A full-screen drawer for picking a product variant by attribute values. DrawerFactory.show adds
 * it to the current activity, then sets the delegate, starting product and product information;
 * that last setter builds one tile per value and selects the first attribute name. Selecting a
 * name refills the selection row with a label and that name's tiles, rebinds the shared buttons
 * and reloads both motion scenes, reapplying portrait or landscape layout. Tapping a tile picks
 * the variant sharing most attributes with the new selection and reports it to the delegate;
 * reaching the collapsed motion state calls onDismiss and removes the drawer.
 */
package com.vallero.homeserviceswebkittemplate.shared.visualizer

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.afw.retail.R
import com.bumptech.glide.Glide
import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProduct
import com.vallero.homeserviceswebkittemplate.shared.models.visualizer.VisualizerProductInformation
import com.mxt.mxt_ecomm_shared_android.utils.MagneticUtils

class VisualizerVariantDrawer(
    context: Context,
    initialProduct: VisualizerProduct
) : FrameLayout(context) {
    /**
     * The constructor value does not run this setter, so the delegate first hears of a product
     * when show reassigns it after setting the delegate.
     */
    private var currentProduct = initialProduct
        set(value) {
            field = value
            delegate?.onProductChanged(value)
        }

    private var productInformation: VisualizerProductInformation? = null
        set(value) {
            field = value
            // Tiles are created for every name before one is selected, so the selection row can be
            // filled with the chosen name's tiles.
            value?.attributes?.keys?.forEach { attributeName ->
                value.attributes[attributeName]?.forEach { attribute ->
                    attributeViews.add(
                        AttributeView(
                            context,
                            attribute
                        )
                    )
                }
            }
            // With no attributes this passes the empty string, which equals the starting
            // selectedAttributeName, so the call returns at once and the row stays empty.
            selectAttributeName(value?.attributes?.keys?.firstOrNull() ?: "")

            // Tiles whose attribute appears in the current product start out highlighted.
            currentProduct.attributes.forEach { attribute ->
                attributeViews.filter { it.attribute == attribute }
                    .forEach { it.isSelected = true }
            }
        }

    /**
     * Holds the tiles of every attribute name; only those of the selected name are attached to the
     * selection row at a time.
     */
    private val attributeViews = mutableSetOf<AttributeView>()
    private val drawerMotionLayout: MotionLayout
    private val attributesMotionLayout: MotionLayout
    private val selectionContainer: LinearLayout
    /**
     * A single label reused as the first child of the row on each name change.
     */
    private val attributeLabel: AppCompatTextView = AppCompatTextView(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(Color.WHITE)
        val padding = MagneticUtils.dpToPx(context, 8f).toInt()
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER
    }
    private var delegate: Listener? = null
    private var selectedAttributeName: String = ""

    /**
     * Rebinds the shared attribute and cancel buttons for the given name. It runs on every name
     * change, so each call replaces the click listeners. The attribute button moves on to the next
     * name, after the last back to the first.
     */
    fun setAttributeButton(attributeName: String) {
        val cancelButton: ConstraintLayout = findViewById(R.id.cancel_button)
        val buttonImage: ImageView = findViewById(R.id.attr_button_image)
        val buttonText: TextView = findViewById(R.id.attr_button_text)

        buttonText.text = attributeName

        // Matched case-insensitively; for other names the previous icon stays, since no image is
        // set.
        val attributeResId: Int? = when(attributeName.lowercase()) {
            "orientation" -> R.drawable.ic_attr_orientation
            "size" -> R.drawable.ic_attr_size
            "color" -> R.drawable.ic_attr_color
            else -> null
        }
        attributeResId?.let { buttonImage.setImageResource(it) }

        cancelButton.setOnClickListener {
            openDrawer()
        }

        val attrButton: ConstraintLayout = findViewById(R.id.attribute_button)
        attrButton.setOnClickListener {
            val names = productInformation?.attributes?.keys?.toList() ?: listOf()
            // Example: names [color, size] with current size gives index 2, out of range, so color
            // is chosen; a name not in the list gives index 0, the first name.
            selectAttributeName(names.getOrNull(names.indexOf(attributeName) + 1) ?: names.firstOrNull() ?: attributeName)
        }
    }

    init {

        // With attachToRoot true, inflate returns this drawer, so the MATCH_PARENT params
        // apply to the drawer itself.
        LayoutInflater.from(context)
            .inflate(R.layout.view_visualizer_variants, this, true).apply {
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

        val flow: Flow = findViewById(R.id.variantAttributeFlow)
        selectionContainer = findViewById(R.id.variantAttributeSelectionFlow)

        drawerMotionLayout = findViewById(R.id.variantDrawerMotionLayout)
        drawerMotionLayout?.let {
            it.setTransitionListener(object : MotionLayout.TransitionListener {
                override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}
                override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
                override fun onTransitionTrigger(
                    motionLayout: MotionLayout?,
                    triggerId: Int,
                    positive: Boolean,
                    progress: Float
                ) {
                }

                // Only the collapsed state ends the drawer: the delegate is told first, then the
                // drawer detaches itself from its parent.
                override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                    if (currentId == R.id.variantDrawerCollapsed) {
                        delegate?.onDismiss()
                        (parent as? ViewGroup)?.removeView(this@VisualizerVariantDrawer)
                    }
                }
            })
        }

        attributesMotionLayout = findViewById(R.id.variantDrawerAttributes)

        // Runs before any product information is set, so the row is laid out empty until show
        // assigns it.
        loadMotionScenes()
    }

    private fun selectAttributeValue(attribute: VisualizerProduct.Attribute) {
        // Names with one value or none ignore taps, since there is nothing to switch to.
        val values = productInformation?.attributes?.get(attribute.name)?.size ?: 0
        if (values > 1) {
            // The desired selection keeps the current product's attributes but replaces any of the
            // tapped name with the tapped value.
            val newSelectedAttributes = currentProduct.attributes.toMutableSet().apply {
                removeAll { it.name == attribute.name }
                add(attribute)
            }

            var bestMatch: VisualizerProduct? = null
            var intersectionCount = 0

            for (variant in productInformation?.variants ?: listOf()) {
                val size = variant.attributes.intersect(newSelectedAttributes).size
                // Using >= means a tie goes to the later variant, and the first variant always
                // qualifies since the count starts at zero. Example: selection {red, M}, tap L
                // gives {red, L}; variants A{red, M}=1, B{red, L}=2, C{blue, L}=1, so B wins.
                if (size >= intersectionCount) {
                    bestMatch = variant
                    intersectionCount = size
                }
            }

            // The previous product is kept only when there are no variants; assigning runs the
            // setter, so the delegate is notified even if the same product comes back.
            currentProduct = bestMatch ?: currentProduct
            // Tiles of every name are marked from the chosen variant, which may differ from the
            // old one under other names too.
            attributeViews.forEach {
                it.isSelected = it.attribute in currentProduct.attributes
            }
        }
    }

    private fun isLandscape(): Boolean {
        // Compares the default display's width to its height; without a WindowManager it reports
        // portrait.
        return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let {
            val size = Point()
            it.defaultDisplay.getSize(size)
            size.x > size.y
        } ?: false
    }

    private fun rewindMotion() {
        drawerMotionLayout.transitionToStart()
    }

    private fun selectAttributeName(attributeName: String) {
        // Reselecting the current name does nothing, so the row is not rebuilt and the scenes are
        // not reloaded.
        if (selectedAttributeName == attributeName) {
            return
        }
        selectedAttributeName = attributeName

        attributeLabel.text = attributeName

        attributesMotionLayout.apply {
            for (index in 0 until childCount) {
                // Only children of type AttributeButton are highlighted; any other children of the
                // motion layout are skipped.
                val buttonView = (getChildAt(index) as? AttributeButton) ?: continue
                buttonView.isSelected = buttonView.attributeName == attributeName
            }
        }

        selectionContainer.apply {
            // Removing all views first detaches the previous name's tiles; a view can have only
            // one parent, and this lets those tiles be added again when their name is selected
            // later.
            removeAllViews()
            addView(attributeLabel)
            setAttributeButton(attributeName)

            attributeViews.filter { it.attribute.name == attributeName }.forEach {
                addView(it)
            }
        }
        // Reloading the scenes also runs updateLayoutOrientation, which sizes the newly added
        // tiles for the current orientation.
        loadMotionScenes()
    }

    private fun updateLayoutOrientation() {
        val shouldLandscape = isLandscape()

        // In landscape text tiles are capped at 70 dp with no minimum; in portrait they have no
        // cap and at least 95 dp. Image tiles keep their fixed size.
        selectionContainer.apply {
            for (index in 0 until childCount) {
                (getChildAt(index) as? AttributeView)?.setCompactMode(isLandscape())
            }

            // Landscape stacks the row vertically across the full width; portrait lays it out
            // horizontally over the full height.
            if (shouldLandscape) {
                orientation = LinearLayout.VERTICAL
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.CENTER_HORIZONTAL
            } else {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER_VERTICAL
            }

            invalidate()
            requestLayout()
        }
    }

    fun openDrawer() {
        drawerMotionLayout.transitionToEnd()
    }

    /**
     * Runs at construction and on every name change; both scene descriptions are reloaded before
     * the orientation is reapplied.
     */
    fun loadMotionScenes() {
        drawerMotionLayout.apply {
            loadLayoutDescription(R.xml.visualizer_variant_drawer_motion_scene)
            requestLayout()
        }

        attributesMotionLayout.apply {
            loadLayoutDescription(R.xml.visualizer_variant_drawer_attribute_scene)
            requestLayout()
        }

        updateLayoutOrientation()
    }

    private inner class AttributeView(
        context: Context,
        val attribute: VisualizerProduct.Attribute
    ) : FrameLayout(context) {

        private val valueView: View

        init {
            id = ViewCompat.generateViewId()
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val pad = MagneticUtils.dpToPx(context, 4f).toInt()
            setPadding(pad, pad, pad, pad)

            // Metadata with a color or url gives an image tile, any other attribute a text tile
            // showing its value.
            valueView = if (attribute.metadata["color"] != null ||
                attribute.metadata["url"] != null
            ) {
                createImageValueView(context)
            } else {
                createTextValueView(context)
            }
            addView(valueView)
            // Clicks go to the enclosing drawer, which picks the best matching variant.
            setOnClickListener {
                selectAttributeValue(attribute)
            }
        }

        private fun createImageValueView(context: Context): View {
            return AppCompatImageView(context).apply {
                val imageSize = context.resources.getDimension(R.dimen.visualizerAttributeImageSize).toInt()
                layoutParams = LayoutParams(imageSize, imageSize)
                // With both keys set the color fills the background and the image loaded from the
                // url is drawn over it; Color.parseColor throws on a string it cannot parse.
                attribute.metadata["color"]?.let {
                    setBackgroundColor(Color.parseColor(it))
                }
                attribute.metadata["url"]?.let {
                    Glide.with(this).load(it).into(this)
                }
            }
        }

        private fun createTextValueView(context: Context): View {
            return AppCompatTextView(context).apply {
                layoutParams = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    minWidth = MagneticUtils.dpToPx(context, 95f).toInt()
                }
                setBackgroundColor(Color.LTGRAY)
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                val padding = MagneticUtils.dpToPx(context, 8f).toInt()
                setPadding(padding, padding, padding, padding)
                text = attribute.value
                gravity = Gravity.CENTER
            }
        }

        fun setCompactMode(compact: Boolean) {
            (valueView as? AppCompatTextView)?.let {
                it.maxWidth = if (compact) MagneticUtils.dpToPx(it.context, 70f).toInt() else Int.MAX_VALUE
                it.minWidth = if (compact) 0 else MagneticUtils.dpToPx(it.context, 95f).toInt()
            }
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            // The background shows only through the 4 dp padding around the value, so selection
            // appears as a white border.
            setBackgroundColor(if (selected) Color.WHITE else Color.TRANSPARENT)
        }
    }

    inner class AttributeButton protected constructor() : LinearLayout(null) {
        var attributeName: String? = null
            private set
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            setBackgroundColor(ContextCompat.getColor(context,
                if (selected) R.color.variantSelectedBackground else R.color.variantUnselectedBackground))
        }
    }

    companion object DrawerFactory {
        /**
         * Returns null when there is no current activity.
         */
        fun show(delegate: Listener, productInformation: VisualizerProductInformation): VisualizerVariantDrawer? {
            val activity = WebkitApplication.instance.currentActivity ?: return null
            // Without a product the first variant is used; first throws if the variant list is
            // also empty.
            val product = productInformation.product ?: productInformation.variants.first()
            return VisualizerVariantDrawer(activity, product).apply {
                this.delegate = delegate
                activity.addContentView(
                    this,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                // This runs after the delegate is set, so onProductChanged fires with the starting
                // product.
                currentProduct = product
                this.productInformation = productInformation

                // Moves the drawer to the start state of its scene once the content is in place.
                rewindMotion()
            }
        }
    }

    interface Listener {
        fun onDismiss()
        fun onProductChanged(product: VisualizerProduct)
    }
}
