// Environment cube map pass, vertex stage (GLSL ES 3.00): a quad covering the face being drawn.
in vec2 a_Position;

out vec2 v_Position;

void main() {
    v_Position = a_Position;
    gl_Position = vec4(a_Position, 0.0, 1.0);
}
