// Error material, fragment stage (GLSL ES 3.00): plain magenta, so a failed material stands out.
precision mediump float;

out vec4 o_Color;

void main() {
    o_Color = vec4(1.0, 0.0, 1.0, 1.0);
}
