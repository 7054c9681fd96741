// Error material, vertex stage (GLSL ES 3.00): drawn when a material's shader variant fails.
in vec3 a_Position;

uniform mat4 u_VPMatrix;
uniform mat4 u_ModelMatrix;

void main() {
    gl_Position = u_VPMatrix * u_ModelMatrix * vec4(a_Position, 1.0);
}
