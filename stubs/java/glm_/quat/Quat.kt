// Stand-in for kotlin-graphics glm (not served by any registry): the Quat members this project calls,
// with real math. Identity by default; p * q applies q first, then p.
package glm_.quat

import glm_.mat4x4.Mat4
import glm_.vec3.Vec3

class Quat(var w: Float, var x: Float, var y: Float, var z: Float) {
    constructor() : this(1f, 0f, 0f, 0f)

    operator fun times(q: Quat) = Quat(
        w * q.w - x * q.x - y * q.y - z * q.z,
        w * q.x + x * q.w + y * q.z - z * q.y,
        w * q.y - x * q.z + y * q.w + z * q.x,
        w * q.z + x * q.y - y * q.x + z * q.w)

    /** Rotates v: v + 2w (u x v) + 2 u x (u x v), with u the vector part. */
    operator fun times(v: Vec3): Vec3 {
        val u = Vec3(x, y, z)
        val t = (u cross v) * 2f
        return v + t * w + (u cross t)
    }

    /** The rotation as a column-major matrix. */
    fun toMat4(): Mat4 {
        val m = Mat4(1)
        m[0, 0] = 1 - 2 * (y * y + z * z); m[0, 1] = 2 * (x * y + w * z); m[0, 2] = 2 * (x * z - w * y)
        m[1, 0] = 2 * (x * y - w * z); m[1, 1] = 1 - 2 * (x * x + z * z); m[1, 2] = 2 * (y * z + w * x)
        m[2, 0] = 2 * (x * z + w * y); m[2, 1] = 2 * (y * z - w * x); m[2, 2] = 1 - 2 * (x * x + y * y)
        return m
    }
}
