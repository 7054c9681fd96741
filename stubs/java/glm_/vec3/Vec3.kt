// Stand-in for kotlin-graphics glm (not served by any registry): the Vec3 members this project calls,
// with real math. Operators return new vectors; put changes this one.
package glm_.vec3

import kotlin.math.sqrt

class Vec3(var x: Float, var y: Float, var z: Float) {
    constructor() : this(0f, 0f, 0f)
    constructor(s: Number) : this(s.toFloat(), s.toFloat(), s.toFloat())
    constructor(x: Number, y: Number, z: Number) : this(x.toFloat(), y.toFloat(), z.toFloat())
    constructor(v: Vec3) : this(v.x, v.y, v.z)

    fun put(x: Float, y: Float, z: Float): Vec3 {
        this.x = x; this.y = y; this.z = z
        return this
    }

    operator fun plus(v: Vec3) = Vec3(x + v.x, y + v.y, z + v.z)
    operator fun plus(s: Number) = Vec3(x + s.toFloat(), y + s.toFloat(), z + s.toFloat())
    operator fun minus(v: Vec3) = Vec3(x - v.x, y - v.y, z - v.z)
    operator fun unaryMinus() = Vec3(-x, -y, -z)
    operator fun times(v: Vec3) = Vec3(x * v.x, y * v.y, z * v.z)
    operator fun times(s: Number) = Vec3(x * s.toFloat(), y * s.toFloat(), z * s.toFloat())

    infix fun dot(v: Vec3) = x * v.x + y * v.y + z * v.z
    infix fun cross(v: Vec3) = Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
    fun length() = sqrt(dot(this))
    fun normalize() = times(1f / length())

    override fun equals(other: Any?) = other is Vec3 && x == other.x && y == other.y && z == other.z
    override fun hashCode() = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()
    override fun toString() = "($x, $y, $z)"
}
