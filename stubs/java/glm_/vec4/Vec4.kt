// Stand-in for kotlin-graphics glm (not served by any registry): the Vec4 members this project calls.
package glm_.vec4

class Vec4(var x: Float, var y: Float, var z: Float, var w: Float) {
    constructor(s: Number) : this(s.toFloat(), s.toFloat(), s.toFloat(), s.toFloat())

    val r get() = x
    val g get() = y
    val b get() = z
    val a get() = w

    override fun toString() = "($x, $y, $z, $w)"
}
