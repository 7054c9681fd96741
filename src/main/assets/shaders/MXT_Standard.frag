// Standard material, fragment stage (GLSL ES 3.00): one directional light, a reflected environment
// cube map, and the maps the material's #defines switch on. Nothing shows below the revealer's
// floor height (u_RevealerSettings.y).
precision mediump float;

uniform vec4 _Color;
uniform float _Metallic;
uniform float _Glossiness;
uniform float _BumpScale;
uniform float _OcclusionStrength;
uniform float _AOSecondTileset;
uniform vec4 _EmissionColor;
uniform float _Cutoff;
uniform float _MSecondTileset;
uniform float _DetailAlpha;
uniform float _DetailBumpScale;
uniform vec3 u_lightColor;
uniform vec3 u_lightDirection;
uniform float u_lightDiffuseIntensity;
uniform float u_lightSpecularIntensity;
uniform vec3 u_CameraPos;
uniform vec4 u_RevealerSettings;
uniform samplerCube u_EnvironmentMap;
uniform sampler2D _MainTex;
uniform sampler2D _BumpMap;
uniform sampler2D _OcclusionMap;
uniform sampler2D _MetallicGlossMap;
uniform sampler2D _DetailAlbedoMap;
uniform sampler2D _DetailNormalMap;
uniform sampler2D _EmissionMap;

in vec3 v_WorldPos;
in vec3 v_Normal;
in vec3 v_Tangent;
in vec3 v_Bitangent;
in vec2 v_MainUV;
in vec2 v_DetailUV;

out vec4 o_Color;

vec3 unpackNormal(vec4 texel, float scale) {
    vec3 n = texel.xyz * 2.0 - 1.0;
    n.xy *= scale;
    return normalize(n);
}

void main() {
    if (v_WorldPos.y < u_RevealerSettings.y - 0.001) discard;

    vec4 albedo = _Color;
#ifdef _ALBEDO_MAP
    albedo *= texture(_MainTex, v_MainUV);
#endif
#ifdef _DETAIL_ALBEDO
    vec4 detail = texture(_DetailAlbedoMap, v_DetailUV);
#ifdef _DETAILBLEND_MULTIPLY
    albedo.rgb *= detail.rgb;
#else
    albedo.rgb = mix(albedo.rgb, detail.rgb, detail.a);
#endif
    albedo.a = mix(albedo.a, albedo.a * detail.a, _DetailAlpha);
#endif
#ifdef _ALPHA_TEST
    if (albedo.a < _Cutoff) discard;
#endif

    vec3 n = normalize(v_Normal);
#if defined(_NORMAL_MAP) || defined(_DETAIL_NORMAL)
    vec3 tn = vec3(0.0, 0.0, 1.0);
#ifdef _NORMAL_MAP
    tn = unpackNormal(texture(_BumpMap, v_MainUV), _BumpScale);
#endif
#ifdef _DETAIL_NORMAL
    tn = normalize(tn + unpackNormal(texture(_DetailNormalMap, v_DetailUV), _DetailBumpScale) * vec3(1.0, 1.0, 0.0));
#endif
    n = normalize(mat3(normalize(v_Tangent), normalize(v_Bitangent), n) * tn);
#endif

    float metallic = _Metallic;
    float gloss = _Glossiness;
#ifdef _METALLIC_GLOSS_MAP
    vec4 metallicGloss = texture(_MetallicGlossMap, mix(v_MainUV, v_DetailUV, _MSecondTileset));
    metallic *= metallicGloss.r;
    gloss *= metallicGloss.a;
#endif
    float occlusion = 1.0;
#ifdef _OCCLUSION_MAP
    occlusion = mix(1.0, texture(_OcclusionMap, mix(v_MainUV, v_DetailUV, _AOSecondTileset)).g, _OcclusionStrength);
#endif
    vec3 emission = _EmissionColor.rgb;
#ifdef _EMISSION_MAP
    emission *= texture(_EmissionMap, v_MainUV).rgb;
#endif

    vec3 l = normalize(-u_lightDirection);
    vec3 v = normalize(u_CameraPos - v_WorldPos);
    float diffuse = max(dot(n, l), 0.0) * u_lightDiffuseIntensity;
    float specular = pow(max(dot(n, normalize(l + v)), 0.0), exp2(10.0 * gloss + 1.0)) * gloss * u_lightSpecularIntensity;
    vec3 environment = texture(u_EnvironmentMap, reflect(-v, n), (1.0 - gloss) * 6.0).rgb;
    vec3 specularColor = mix(vec3(0.04), albedo.rgb, metallic);
    vec3 color = (albedo.rgb * (1.0 - metallic) * (0.35 + diffuse) + specularColor * (specular + 0.5 * environment))
        * u_lightColor * occlusion + emission;

#if defined(_ALPHA_BLEND) || defined(_ALPHA_PREMULTIPLY)
    float alpha = albedo.a;
#else
    float alpha = 1.0;
#endif
#ifdef _ALPHA_PREMULTIPLY
    color *= alpha;
#endif
    o_Color = vec4(color, alpha);
}
