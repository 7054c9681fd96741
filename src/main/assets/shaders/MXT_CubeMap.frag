// Environment cube map pass, fragment stage (GLSL ES 3.00): each texel of face u_Face (+X, -X, +Y,
// -Y, +Z, -Z) takes the source map's colour in that texel's direction.
precision mediump float;

uniform samplerCube u_Source;
uniform int u_Face;

in vec2 v_Position;

out vec4 o_Color;

void main() {
    float s = v_Position.x;
    float t = v_Position.y;
    vec3 direction = u_Face == 0 ? vec3(1.0, -t, -s) : u_Face == 1 ? vec3(-1.0, -t, s)
        : u_Face == 2 ? vec3(s, 1.0, t) : u_Face == 3 ? vec3(s, -1.0, -t)
        : u_Face == 4 ? vec3(s, -t, 1.0) : vec3(-s, -t, -1.0);
    o_Color = texture(u_Source, direction);
}
