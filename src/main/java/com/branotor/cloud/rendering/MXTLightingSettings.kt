package com.branotor.cloud.rendering

import glm_.vec3.Vec3

/** The single directional light every material reads on each draw. */
internal object MXTLightingSettings {
    var V_lightColor = Vec3(0.95f, 0.95f, 0.95f)
    var V_lightDirection = Vec3(-0.39539, -0.95346, -0.48604)
    var V_lightDiffuseIntensity = 1f
    var V_lightSpecularIntensity = 1f
}
