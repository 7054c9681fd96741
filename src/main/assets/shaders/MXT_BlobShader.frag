// Blob shadow quad, fragment stage (GLSL ES 3.00): _Color wherever the blurred top-down capture of
// the product (_MainTex) has coverage.
precision mediump float;

uniform sampler2D _MainTex;
uniform vec4 _Color;

in vec2 v_UV;

out vec4 o_Color;

void main() {
    o_Color = vec4(_Color.rgb, _Color.a * texture(_MainTex, v_UV).a);
}
