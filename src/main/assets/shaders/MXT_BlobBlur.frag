// Blob shadow blur, fragment stage (GLSL ES 3.00): a 9-tap Gaussian along _Offset, run once across
// and once down.
precision mediump float;

uniform sampler2D _MainTex;
uniform vec2 _Offset;

in vec2 v_UV;

out vec4 o_Color;

void main() {
    vec4 sum = texture(_MainTex, v_UV) * 0.227;
    sum += (texture(_MainTex, v_UV + _Offset) + texture(_MainTex, v_UV - _Offset)) * 0.195;
    sum += (texture(_MainTex, v_UV + 2.0 * _Offset) + texture(_MainTex, v_UV - 2.0 * _Offset)) * 0.122;
    sum += (texture(_MainTex, v_UV + 3.0 * _Offset) + texture(_MainTex, v_UV - 3.0 * _Offset)) * 0.054;
    sum += (texture(_MainTex, v_UV + 4.0 * _Offset) + texture(_MainTex, v_UV - 4.0 * _Offset)) * 0.016;
    o_Color = sum;
}
