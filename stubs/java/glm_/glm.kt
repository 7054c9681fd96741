// Stand-in for kotlin-graphics glm (not served by any registry): the glm functions this project calls,
// with real math on column-major matrices and a right-handed lookAt, as glm defines them.
package glm_

import glm_.mat4x4.Mat4
import glm_.quat.Quat
import glm_.vec3.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Suppress("ClassName")
object glm {
    fun radians(degrees: Float) = Math.toRadians(degrees.toDouble()).toFloat()
    fun radians(degrees: Double) = Math.toRadians(degrees)

    fun distance(a: Vec3, b: Vec3) = (a - b).length()

    /** m * T(v): the last column becomes m's columns combined by v. */
    fun translate(m: Mat4, v: Vec3): Mat4 {
        val r = Mat4(m.array.copyOf())
        for (row in 0 until 4) r[3, row] = m[0, row] * v.x + m[1, row] * v.y + m[2, row] * v.z + m[3, row]
        return r
    }

    /** m * S(v): the first three columns scaled by v. */
    fun scale(m: Mat4, v: Vec3): Mat4 {
        val r = Mat4(m.array.copyOf())
        for (row in 0 until 4) {
            r[0, row] = m[0, row] * v.x; r[1, row] = m[1, row] * v.y; r[2, row] = m[2, row] * v.z
        }
        return r
    }

    /** The view matrix of an eye looking at center: rows are side, up and -forward. */
    fun lookAt(eye: Vec3, center: Vec3, up: Vec3): Mat4 {
        val f = (center - eye).normalize()
        val s = (f cross up).normalize()
        val u = s cross f
        val m = Mat4(1)
        for ((c, v) in listOf(s, u, -f).withIndex()) {
            m[0, c] = v.x; m[1, c] = v.y; m[2, c] = v.z; m[3, c] = -(v dot eye)
        }
        return m
    }

    /** The rotation of m's upper 3x3, from its largest diagonal term for stability. */
    fun quat_cast(m: Mat4): Quat {
        val t = m[0, 0] + m[1, 1] + m[2, 2]
        return when {
            t > 0 -> { val s = sqrt(t + 1) * 2
                Quat(s / 4, (m[1, 2] - m[2, 1]) / s, (m[2, 0] - m[0, 2]) / s, (m[0, 1] - m[1, 0]) / s) }
            m[0, 0] > m[1, 1] && m[0, 0] > m[2, 2] -> { val s = sqrt(1 + m[0, 0] - m[1, 1] - m[2, 2]) * 2
                Quat((m[1, 2] - m[2, 1]) / s, s / 4, (m[1, 0] + m[0, 1]) / s, (m[2, 0] + m[0, 2]) / s) }
            m[1, 1] > m[2, 2] -> { val s = sqrt(1 + m[1, 1] - m[0, 0] - m[2, 2]) * 2
                Quat((m[2, 0] - m[0, 2]) / s, (m[1, 0] + m[0, 1]) / s, s / 4, (m[2, 1] + m[1, 2]) / s) }
            else -> { val s = sqrt(1 + m[2, 2] - m[0, 0] - m[1, 1]) * 2
                Quat((m[0, 1] - m[1, 0]) / s, (m[2, 0] + m[0, 2]) / s, (m[2, 1] + m[1, 2]) / s, s / 4) }
        }
    }

    /** A rotation of angle radians about axis (a unit vector). */
    fun angleAxis(angle: Float, axis: Vec3): Quat {
        val s = sin(angle / 2)
        return Quat(cos(angle / 2), axis.x * s, axis.y * s, axis.z * s)
    }
}
