// Stand-in for kotlin-graphics glm (not served by any registry): the Mat4 members this project calls,
// with real math. array is column-major, as android.opengl.Matrix and GL read it.
package glm_.mat4x4

import kotlin.math.abs

class Mat4(val array: FloatArray) {
    /** s on the diagonal: Mat4(1) is the identity. */
    constructor(s: Number) : this(FloatArray(16) { if (it % 5 == 0) s.toFloat() else 0f })

    operator fun get(column: Int, row: Int) = array[column * 4 + row]
    operator fun set(column: Int, row: Int, value: Float) { array[column * 4 + row] = value }

    /** Gauss-Jordan elimination with partial pivoting. */
    fun inverse(): Mat4 {
        val a = Array(4) { r -> DoubleArray(8) { c -> if (c < 4) get(c, r).toDouble() else if (c - 4 == r) 1.0 else 0.0 } }
        for (i in 0 until 4) {
            val p = (i until 4).maxByOrNull { abs(a[it][i]) }!!
            val t = a[i]; a[i] = a[p]; a[p] = t
            val d = a[i][i]
            for (c in 0 until 8) a[i][c] /= d
            for (r in 0 until 4) if (r != i) {
                val f = a[r][i]
                for (c in 0 until 8) a[r][c] -= f * a[i][c]
            }
        }
        return Mat4(FloatArray(16) { a[it % 4][4 + it / 4].toFloat() })
    }
}
