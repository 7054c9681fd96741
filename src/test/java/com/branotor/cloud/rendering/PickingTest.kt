package com.branotor.cloud.rendering

import android.opengl.Matrix
import glm_.glm
import glm_.mat4x4.Mat4
import glm_.vec3.Vec3
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickingTest {
    @Test
    fun aNodesBoxIsPickedWhereItIsDrawn() {
        // A 1 m box centred 0.5 m along model x, drawn mirrored in x, turned 90 degrees about y, 3 m ahead:
        // in the world it spans x -0.5..0.5, y 0..1, z -3..-2.
        val box = MXTBoundingBox(Vec3(0.5f, 0.5f, 0f), Vec3(1, 1, 1))
        val node = MXTNode("box", null).apply {
            boundingBox = box
            localPosition = Vec3(0, 0, -3)
            localRotation = glm.angleAxis(glm.radians(90f), Vec3(0, 1, 0))
        }
        assertEquals(2f, node.RayIntersect(Vec3(0f, 0.5f, 0f), Vec3(0, 0, -1))!!, 1e-5f)
        assertNull(node.RayIntersect(Vec3(0.7f, 0.5f, 0f), Vec3(0, 0, -1)))
        assertNull(node.RayIntersect(Vec3(0f, 0.5f, -5f), Vec3(0, 0, -1)))

        // The model matrix MXTRenderer and MXTBoundingBox.draw build (T * R * S with x negated) puts every
        // box corner where the picking triangles have it.
        val model = FloatArray(16)
        Matrix.multiplyMM(model, 0, node.localRotation.toMat4().array, 0, glm.scale(Mat4(1.0), Vec3(-1, 1, 1)).array, 0)
        Matrix.multiplyMM(model, 0, glm.translate(Mat4(1.0), node.localPosition).array, 0, model, 0)
        for (i in 0..11) {
            val picked = box.GetTransformedTriangle(i, node.localPosition, node.localRotation, Vec3(1))
            for (k in 0..2) {
                val v = MXTBoundingBox.BoundingBoxMeshTriangles[3 * i + k] * 3
                val drawn = FloatArray(4)
                Matrix.multiplyMV(drawn, 0, model, 0, floatArrayOf(box.BoundingBoxMeshvertices[v],
                    box.BoundingBoxMeshvertices[v + 1], box.BoundingBoxMeshvertices[v + 2], 1f), 0)
                assertArrayEquals(floatArrayOf(picked[k].x, picked[k].y, picked[k].z), drawn.copyOf(3), 1e-5f)
            }
        }
    }
}
