// Stand-in for kotlin-graphics glm (not served by any registry): the Vec2 members this project calls.
package glm_.vec2

class Vec2(var x: Float, var y: Float) {
    constructor() : this(0f, 0f)
    constructor(s: Number) : this(s.toFloat(), s.toFloat())
}
