/*
 * Checks QRValidator's callback answers and the six-second lock between scans, collecting each
 * callback's URL and invalid flag in results.
 */
package com.vallero.homeserviceswebkittemplate.qecode

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRValidatorTest {
    private val results = mutableListOf<Pair<String?, Boolean?>>()

    private fun scan(value: String) = QRValidator.validateBarcode(value) { url, invalid -> results.add(url to invalid) }

    @Test
    fun addsTheSchemeTakesAllowedSubdomainsRejectsLookalikesAndLocksForSixSeconds() {
        // A value with no scheme is answered with https added and a null invalid flag.
        scan("shop.retailer.example/p/42")
        scan("https://qrstud.io/p/1") // within the lock: no answer
        assertEquals(listOf<Pair<String?, Boolean?>>("https://shop.retailer.example/p/42" to null), results)

        // Sleeping past the lock lets the next scan be answered. A host that only ends with an
        // allowed name is rejected with a null URL.
        Thread.sleep(6500)
        scan("https://xqrstud.io/p/1")
        assertEquals(null to true, results.last())
        assertEquals(2, results.size)
    }
}
