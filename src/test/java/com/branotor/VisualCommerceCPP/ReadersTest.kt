/*
 * Feeds the readers' CppProxy entry points hand-built byte streams and expects null from each,
 * then checks what openConnection gives for a catalog file that does not exist. bytes() runs the
 * given writes on a DataOutputStream over a ByteArrayOutputStream, so ints and floats are written
 * big-endian and each writeUTF string follows a two-byte length.
 */
package com.branotor.VisualCommerceCPP

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

@RunWith(RobolectricTestRunner::class)
class ReadersTest {
    private fun bytes(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    @Test
    fun readersRefuseOtherOrCutFiles() {
        assertNull(BinaryReader.CppProxy.loadBinaryFileData(bytes { writeBytes("MXVC"); writeUTF("P1") }))
        assertNull(BinaryReader.CppProxy.loadBinaryFileData(bytes { writeBytes("MXTD"); writeUTF("P1"); writeFloat(1f) }))
        assertNull(MeshReader.CppProxy.loadVCFileData(bytes { writeBytes("MXTD"); writeInt(0) }))
        assertNull(MeshReader.CppProxy.loadVCFileData(bytes { writeBytes("MXVC"); writeInt(1); writeInt(1); writeInt(3) }))
    }

    @Test
    fun aMissingCatalogDoesNotOpen() {
        // A catalog that opens gives 0 in VCCatalogHelpersTest; this missing path must give 1.
        assertEquals(1, Adapter.CppProxy.createWithDBPath("/nonexistent/catalog.db", "", "", "", "").openConnection())
    }
}
