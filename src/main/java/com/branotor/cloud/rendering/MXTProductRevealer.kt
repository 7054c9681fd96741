/*
 * Times a reveal in which a percent grows from 0 to 1 over REVEALDURATION milliseconds after
 * RESETREVEAL.
 */
package com.branotor.cloud.rendering

internal class MXTProductRevealer {
    companion object {
        internal var REVEALERHEIGHT = 0.0f
        internal var REVEALPLANEY = 0.0f
        internal var REVEALSTARTTIME: Long = 0
        internal var REVEALDURATION: Long = 500
        internal val REVEALPERCENT: Float
            get() = Math.min(1.0f, Math.abs(System.currentTimeMillis().minus(REVEALSTARTTIME)).toFloat() / REVEALDURATION)

        internal fun REVEALHEIGHT() : Float {
            // Scales height by minus the unrevealed share, so height 2 with 250 of 500 ms gone
            // gives -1, rising to 0.
            val remainingreveal = -(1.0f-REVEALPERCENT)
            return REVEALERHEIGHT * remainingreveal
        }

        internal fun RESETREVEAL() {
            REVEALSTARTTIME = System.currentTimeMillis()
        }
    }
}
