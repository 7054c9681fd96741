package com.branotor.cloud.rendering

import glm_.vec2.Vec2
import glm_.vec3.Vec3
import kotlin.math.abs

/**
 * Ray intersections for picking. Each returns the distance along dir (in units of dir's length) to
 * the hit, or null when the ray misses or the hit lies behind its origin.
 */
@Suppress("ClassName")
class glmhelper {
    fun intersectRayPlane(orig: Vec3, dir: Vec3, planeOrig: Vec3, planeNormal: Vec3): Float? {
        val d = dir dot planeNormal
        if (abs(d) <= EPSILON) return null
        val t = ((planeOrig - orig) dot planeNormal) / d
        return if (t > 0f) t else null
    }

    /**
     * Both faces count (Moller-Trumbore). baryPosition receives the hit's barycentric (u, v) weights
     * of vert1 and vert2.
     */
    fun intersectRayTriangle(orig: Vec3, dir: Vec3, vert0: Vec3, vert1: Vec3, vert2: Vec3, baryPosition: Vec2): Float? {
        val edge1 = vert1 - vert0
        val edge2 = vert2 - vert0
        val p = dir cross edge2
        val det = edge1 dot p
        if (abs(det) <= EPSILON) return null
        val s = orig - vert0
        val u = (s dot p) / det
        if (u < 0f || u > 1f) return null
        val q = s cross edge1
        val v = (dir dot q) / det
        if (v < 0f || u + v > 1f) return null
        val t = (edge2 dot q) / det
        if (t < 0f) return null
        baryPosition.x = u
        baryPosition.y = v
        return t
    }

    private companion object {
        const val EPSILON = 1e-7f
    }
}
