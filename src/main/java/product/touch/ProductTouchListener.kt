/*
 * Turns touches on a view into moves and rotations of a product drawn by the fragment it holds. A
 * drag starts only when the fragment's ProductHitTest returns a distance for the press point;
 * single-finger moves then intersect a horizontal plane through the last grabbed point and
 * translate the product by the change in x and z, while two-finger moves rotate it from horizontal
 * motion. Pointer ids, last positions and grabbed coordinates persist between onTouch calls and
 * resetDrag clears the drag state on up, cancel or pointer up. Every event is also fed to a
 * GestureDetector whose single tap up calls the subclass's onTap.
 */
package product.touch

import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.vallero.homeserviceswebkittemplate.base.WebkitApplication
import com.branotor.cloud.fragment.MXT3DCloudFragment

import glm_.vec2.Vec2
import glm_.vec3.Vec3

abstract class ProductTouchListener(val fragment: MXT3DCloudFragment) : View.OnTouchListener {

    private var dragging = false
    private var hitX: Float = 0f
    private var hitZ: Float = 0f
    private var hitY: Float = 0f
    private var primaryPointerId: Int? = null
    private var secondaryPointerId: Int? = null
    /**
     * Set by any ACTION_MOVE, even without an active drag, so a press that moved at all is not
     * treated as a click on ACTION_UP.
     */
    private var moved: Boolean = false

    private val hitRect = Rect()

    private val lastPrimaryPoint = Vec2()
    private val lastSecondaryPoint = Vec2()

    private val primaryDelta = Vec2()
    private val secondaryDelta = Vec2()

    /**
     * A primary pointer moving the full GL width rotates the product this many degrees; 270 px of
     * horizontal motion on a 1080 px width gives 270 / 1080 * 12 = 3 degrees.
     */
    private val rotationScale = 12f

    private fun isInsideHitRect(v: View, e: MotionEvent): Boolean {
        // getHitRect fills hitRect in parent coordinates, so the view's own position is added to
        // the event's view-local point; a view at x 100 touched at e.x 20 is tested at 120.
        return hitRect.contains(Math.round(v.x + e.x), Math.round(v.y + e.y))
    }

    /**
     * moved and the grabbed coordinates are not cleared here; the next ACTION_DOWN overwrites
     * them.
     */
    private fun resetDrag() {
        dragging = false
        primaryPointerId = null
        secondaryPointerId = null
    }

    abstract fun onTap()

    /**
     * Runs alongside the manual handling in onTouch, so onTap can fire in addition to the
     * performClick issued on ACTION_UP.
     */
    private val gestureDetector =
        GestureDetector(WebkitApplication.instance, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                onTap()
                return true
            }
        })

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Track for single tap at end of sequence if no motion occurred.
                moved = false

                // Determine by clipped area whether receiver view is hit or not.
                v.getHitRect(hitRect)

                // Find out if the product was actually hit
                val hitPoint = Vec3()
                val hitPointOnPlane = Vec3()
                // Screen coordinates are passed, and hitPoint is read afterwards as the grabbed
                // location; a null distance leaves dragging false, so later moves only set moved.
                val hitDistance = fragment.ProductHitTest(e.rawX, e.rawY, hitPoint, hitPointOnPlane)
                if (hitDistance != null) {
                    // Enable tracking if the product was hit initially.
                    dragging = true
                    primaryPointerId = e.getPointerId(e.actionIndex)
                    lastPrimaryPoint.x = e.rawX
                    lastPrimaryPoint.y = e.rawY

                    // Grab last hit data
                    hitY = hitPoint.y
                    hitX = hitPoint.x
                    hitZ = hitPoint.z
                }
            }

            MotionEvent.ACTION_MOVE -> {
                moved = true
                if (dragging) {
                    if (e.pointerCount == 1) {
                        primaryDelta.x = e.rawX - lastPrimaryPoint.x
                        primaryDelta.y = e.rawY - lastPrimaryPoint.y

                        lastPrimaryPoint.x = e.rawX
                        lastPrimaryPoint.y = e.rawY

                        val outHitData = Vec3()
                        // The plane passes through the last grabbed point with normal (0, 1, 0),
                        // making it horizontal, so only x and z change and hitY keeps its
                        // ACTION_DOWN value.
                        fragment.GeneralPlaneHitTest(e.rawX, e.rawY, Vec3(hitX, hitY, hitZ), Vec3(0, 1, 0), outHitData)

                        // Moves are incremental: with hitX at 0.5 and a new plane hit at 0.7 the
                        // product moves 0.2, then hitX becomes 0.7 for the next event.
                        fragment.TranslateProductX(outHitData.x - hitX)
                        fragment.TranslateProductZ(outHitData.z - hitZ)

                        // Set new hit data for next TranslateProductX CALL
                        hitX = outHitData.x
                        hitZ = outHitData.z
                    } else if (e.pointerCount == 2) {
                        // The id at actionIndex is compared with the stored ids to decide which
                        // pointer's delta takes this movement and which is zeroed.
                        val primaryDown = e.getPointerId(e.actionIndex) == primaryPointerId
                        val secondaryDown = e.getPointerId(e.actionIndex) == secondaryPointerId

                        if (primaryDown) {
                            primaryDelta.x = e.rawX - lastPrimaryPoint.x
                            primaryDelta.y = e.rawY - lastPrimaryPoint.y

                            lastPrimaryPoint.x = e.rawX
                            lastPrimaryPoint.y = e.rawY

                            secondaryDelta.x = 0f
                            secondaryDelta.y = 0f
                        } else if (secondaryDown) {
                            secondaryDelta.x = e.rawX - lastSecondaryPoint.x
                            secondaryDelta.y = e.rawY - lastSecondaryPoint.y

                            lastSecondaryPoint.x = e.rawX
                            lastSecondaryPoint.y = e.rawY

                            primaryDelta.x = 0f
                            primaryDelta.y = 0f
                        }

                        // Rotation is driven by the primary pointer's horizontal movement.
                        fragment.GetGLWidth()?.toFloat()?.also { width ->
                            fragment.RotateProductDegrees(primaryDelta.x / width * rotationScale)
                        }
                    }
                }
            }

            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // Lifting either of two fingers, or a cancel, ends the whole drag, and the
                // remaining finger moves nothing until a new ACTION_DOWN.
                resetDrag()
            }

            MotionEvent.ACTION_UP -> {
                // If there was no motion and this was a tap, send it along.
                if (!moved && isInsideHitRect(v, e))
                    // A click is sent only when nothing moved and the lift point lies inside the
                    // hit rect taken at the last press.
                    v.performClick()
                resetDrag()
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Determine by clipped area whether receiver view is hit or not.
                v.getHitRect(hitRect)

                // Track a second pointer only while a drag is in progress.
                if (dragging && e.pointerCount == 2) {
                    // The second pointer's start is stored so its first move yields a delta from
                    // this point.
                    secondaryPointerId = e.getPointerId(e.actionIndex)
                    lastSecondaryPoint.x = e.rawX
                    lastSecondaryPoint.y = e.rawY
                } else {
                    // A second finger without an active drag, or any third finger, stops tracking
                    // altogether.
                    resetDrag()
                }
            }
        }

        // Returning true consumes every event, so the rest of the gesture keeps arriving at this
        // listener.
        gestureDetector.onTouchEvent(e)
        return true
    }
}
