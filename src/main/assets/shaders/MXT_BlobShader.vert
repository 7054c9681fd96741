// Blob shadow quad, vertex stage (GLSL ES 3.00).
in vec3 a_Position;
in vec2 a_UV;

uniform mat4 u_ModelMatrix;
uniform mat4 u_VPMatrix;

out vec2 v_UV;

void main() {
    v_UV = a_UV;
    gl_Position = u_VPMatrix * u_ModelMatrix * vec4(a_Position, 1.0);
}
