// Standard material, vertex stage (GLSL ES 3.00). MXTShader puts the #version line and the
// material's #defines in front. The revealer raises the product out of the floor: its x runs from
// minus the product's height up to 0.
in vec3 a_Position;
in vec3 a_Normal;
in vec4 a_Tangent;
in vec2 a_UV;
in vec2 a_UV2;

uniform mat4 u_VPMatrix;
uniform mat4 u_ModelMatrix;
uniform mat4 u_NormalMatrix;
uniform mat4 u_TangentMatrix;
uniform vec4 u_MainUVTransform;
uniform vec4 u_DetailUVTransform;
uniform float u_DetailUseUV2;
uniform vec4 u_RevealerSettings;

out vec3 v_WorldPos;
out vec3 v_Normal;
out vec3 v_Tangent;
out vec3 v_Bitangent;
out vec2 v_MainUV;
out vec2 v_DetailUV;

void main() {
    vec4 world = u_ModelMatrix * vec4(a_Position, 1.0);
    world.y += u_RevealerSettings.x;
    v_WorldPos = world.xyz;
    v_Normal = normalize(mat3(u_NormalMatrix) * a_Normal);
    v_Tangent = mat3(u_TangentMatrix) * a_Tangent.xyz;
    v_Bitangent = cross(v_Normal, v_Tangent) * a_Tangent.w;
    v_MainUV = a_UV * u_MainUVTransform.xy + u_MainUVTransform.zw;
    v_DetailUV = mix(a_UV, a_UV2, u_DetailUseUV2) * u_DetailUVTransform.xy + u_DetailUVTransform.zw;
    gl_Position = u_VPMatrix * world;
}
