// Blob shadow blur, vertex stage (GLSL ES 3.00): a quad already in clip space.
in vec3 a_Position;
in vec2 a_UV;

out vec2 v_UV;

void main() {
    v_UV = a_UV;
    gl_Position = vec4(a_Position, 1.0);
}
