/*
 * Turns a virtual product material description into a cached GL ES 3.0 material and applies it
 * around each draw. LoadMaterialFromVirtualProductMaterial reads the named properties and textures
 * into per-instance values. It picks shader variant tags from the maps that resolved and stores
 * the result in MATERIAL_MAP under a key that callers later pass to GetMaterialFromVCN. At draw
 * time InitMaterialDrawState builds the tagged shader on first use, uploads matrices, uniforms and
 * textures to fixed units, and sets blending for transparent modes.
 * GetMXTShaderAttribArrayPointers then reports the attribute locations found there, and
 * DeInitMaterialDrawState resets the GL state, which it decides from the same RenderMode.
 */
package com.branotor.cloud.rendering

import android.opengl.GLES30
import com.branotor.VisualCommerceCPP.Material
import com.branotor.VisualCommerceCPP.MaterialTexture
import com.branotor.VisualCommerceCPP.VirtualProductMaterial
import com.branotor.cloud.logging.MXTLogging
import glm_.vec3.Vec3
import glm_.vec4.Vec4
import kotlin.random.Random

/**
 * One instance per cache key. Fields ending in _v hold values that are loaded from the material
 * and uploaded as uniforms. Pairs ending in _n and _h hold a texture's VCN name and its GL handle.
 * The remaining Int fields keep uniform and attribute locations from the last
 * InitMaterialDrawState call.
 */
internal class MXTMaterial {

    /**
     * Key under which this material sits in MATERIAL_MAP: the base material VCN alone, or that VCN
     * directly followed by the plugin material VCN.
     */
    internal var MaterialVCN = ""
    /**
     * Copied from the virtual product material's plugin id. Values above zero select the plugin
     * load path, and values above 1 also randomize the detail UV offsets.
     */
    internal var PluginID: Short = 0
    /**
     * Taken from the _Mode property. 1 adds _ALPHA_TEST, 2 blends with straight alpha, 3 blends
     * premultiplied alpha, and other values draw without blending. InitMaterialDrawState compares
     * it exactly with the pass's renderMode, so the material only draws in the matching pass.
     */
    internal var RenderMode = 0f

    /**
     * Layout is tile x, tile y, offset x, offset y. Only the non-plugin load path moves it away
     * from identity tiling with zero offset.
     */
    internal var u_MainUVTransform_v = Vec4(1f, 1f, 0f, 0f)
    /**
     * Same layout as the main transform. The plugin path fills it from the combined main scale and
     * offset; the other path fills it from the detail scale and offset.
     */
    internal var u_DetailUVTransform_v = Vec4(1f, 1f, 0f, 0f)
    /**
     * RGBA in the range 0 to 1, parsed from an eight-digit hex property.
     */
    internal var _Color_v = Vec4(1f, 1f, 1f, 1f)
    internal var _Glossiness_v = 0.5f
    /**
     * Read only at load time: when a metallic-gloss map resolved, it replaces _Glossiness_v.
     */
    internal var _GlossMapScale_v = 0.5f
    internal var _Metallic_v = 0f
    internal var _MSecondTileset_v = 0f
    internal var _BumpScale_v = 1f
    internal var _OcclusionStrength_v = 1f
    internal var _AOSecondTileset_v = 0f
    internal var _EmissionColor_v = Vec4(0f, 0f, 0f, 1f)
    internal var _Cutoff_v = 0f
    /**
     * Replaced by MXTLightingSettings values on every draw that uses the standard shader, so these
     * initial light values only last until the first such draw.
     */
    internal var u_lightColor_v = Vec3(0.95f, 0.95f, 0.95f)
    internal var u_lightDirection_v = Vec3(-0.39539, -0.95346, -0.48604)
    internal var u_lightDiffuseIntensity_v = 1f
    internal var u_lightSpecularIntensity_v = 1f
    internal var _DetailAlpha_v = 0f
    internal var _DetailBumpScale_v = 0f
    internal var u_DetailUseUV2_v = 0f
    /**
     * InitMaterialDrawState overwrites x and y from MXTProductRevealer on each draw; this class
     * leaves z and w at their initial zero.
     */
    internal var u_RevealerSettings_v = Vec4(0f, 0f, 0f, 0f)

    /**
     * The name is set while loading, and an empty name means no map. The handle stays -1 until
     * InitMaterialDrawState resolves it through MXTTexture.GetTextureHandleFor, and after that it
     * is reused without another lookup. The same pattern holds for every name and handle pair
     * below.
     */
    internal var _MainTex_n = ""
    internal var _MainTex_h = -1

    internal var _BumpMap_n = ""
    internal var _BumpMap_h = -1

    internal var _MetallicGlossMap_n = ""
    internal var _MetallicGlossMap_h = -1

    internal var _OcclusionMap_n = ""
    internal var _OcclusionMap_h = -1

    internal var _EmissionMap_n = ""
    internal var _EmissionMap_h = -1

    internal var _DetailAlbedoMap_n = ""
    internal var _DetailAlbedoMap_h = -1

    internal var _DetailNormalMap_n = ""
    internal var _DetailNormalMap_h = -1

    //Non texturemap shader handles
    internal var u_VPMatrix = 0
    /**
     * Locations are queried again on every InitMaterialDrawState because the caller may pass a
     * custom program. A value of -1 means the program lacks that uniform, and its upload is
     * skipped.
     */
    internal var u_ModelMatrix = 0
    internal var u_NormalMatrix = 0
    internal var u_TangentMatrix = 0
    internal var u_MainUVTransform = 0
    internal var u_DetailUVTransform = 0
    internal var _Color = 0
    internal var _Metallic = 0
    internal var _Glossiness = 0
    internal var _BumpScale = 0
    internal var _OcclusionStrength = 0
    internal var _EmissionColor = 0
    internal var _Cutoff = 0
    internal var _MSecondTileset = 0
    internal var _AOSecondTileset = 0
    internal var u_DetailUseUV2 = 0
    internal var _DetailAlpha = 0
    internal var _DetailBumpScale = 0
    internal var u_lightColor = 0
    internal var u_lightDirection = 0
    internal var u_lightDiffuseIntensity = 0
    internal var u_lightSpecularIntensity = 0
    internal var u_CameraPos = 0
    internal var u_RevealerSettings = 0
    internal var u_EnvironmentMap = 0

    /**
     * Despite its name, this holds the uniform location of u_EnvironmentMap in the program, not a
     * texture. The cube map texture itself comes from MXTCubeMapLoader.
     */
    internal var u_EnvironmentMapHandle = -1

    //Texturemap shader handles
    internal var _MainTex = 0
    /**
     * Each sampler is tied to a fixed unit: main 0, bump 1, occlusion 2, metallic-gloss 3, detail
     * albedo 4, detail normal 5, emission 6, and the environment cube map 7.
     */
    internal var _BumpMap = 0
    internal var _MetallicGlossMap = 0
    internal var _OcclusionMap = 0
    internal var _EmissionMap = 0
    internal var _DetailAlbedoMap = 0
    internal var _DetailNormalMap = 0

    //shader attribs handles
    internal var a_Position = 0
    /**
     * These are -1 when the program lacks the attribute. They stay 0 until the first
     * InitMaterialDrawState, so read them only after that call.
     */
    internal var a_Normal = 0
    internal var a_Tangent = 0
    internal var a_UV = 0
    internal var a_UV2 = 0

    /**
     * 0 means no program yet. CheckShader fills it once and keeps it for the rest of the
     * material's life.
     */
    private var m_ShaderHandle = 0
    /**
     * True when the fallback error shader is in use. InitMaterialDrawState then uploads only the
     * four matrices.
     */
    private var m_ShaderUsingError = false
    /**
     * Filled while loading. The tags pick the shader variant and also gate which maps
     * InitMaterialDrawState binds. The variant is built from them on the first successful
     * CheckShader, so changing tags after that does not rebuild the shader.
     */
    internal var m_ShaderVariantTags: MutableSet<String> = mutableSetOf<String>()

    /**
     * Returns whether a program is available, building it on first need. It tries the variant for
     * this material's tags first and falls back to the default error shader. Once the handle is
     * nonzero, later calls return at once without touching GL.
     */
    private fun CheckShader(): Boolean {
        if (m_ShaderHandle == 0) {
            // A nonzero result counts as success, and the handle is then fetched with the same tag
            // set.
            if (MXTShader.CreateStandardShaderVariant(m_ShaderVariantTags) != 0) {
                MXTLogging.WrappedLogPrintln("Standard shader created")
                m_ShaderHandle = MXTShader.GetStandardShaderVariantHandle(m_ShaderVariantTags)
                m_ShaderUsingError = false
            } else {
                MXTLogging.WrappedLogPrintln("Standard shader not created")
                // The fallback keeps the object drawable, and m_ShaderUsingError records which of
                // the two programs was chosen.
                if (MXTShader.CreateDefaultErrorShader() != 0) {
                    MXTLogging.WrappedLogPrintln("Error shader created")
                    m_ShaderHandle = MXTShader.GetDefaultErrorShaderHandle()
                    m_ShaderUsingError = true
                } else {
                    MXTLogging.WrappedLogPrintln("Error shader not created")
                    // Left at 0 so that the next call retries both shaders from the start.
                    m_ShaderHandle = 0
                }
            }
        }

        return m_ShaderHandle != 0
    }

    /**
     * Undoes what InitMaterialDrawState turned on for this material. Depth writes are restored
     * unconditionally, since modes 2 and 3 switched them off. Blending and culling are disabled
     * only for those two modes, the only ones that enabled them here.
     */
    internal fun DeInitMaterialDrawState() {
        //Set depth mask back to true and remove transparency/culling if it was alpha blend mode
        GLES30.glDepthMask(true)
        if (RenderMode == 2f || RenderMode == 3f) {
            GLES30.glDisable(GLES30.GL_BLEND)
            GLES30.glDisable(GLES30.GL_CULL_FACE)
        }

        // unbind textures
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // Clears the 2D binding on units 0 to 6, the units InitMaterialDrawState may have used, so
        // later draws do not sample this material's textures.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE4)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE5)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE6)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE7)
        // Unit 7 held the environment cube map, so it is cleared on the cube map target rather
        // than the 2D one.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, 0)

        // disable GL program
        GLES30.glUseProgram(0)
    }

    /**
     * Packs the attribute locations found by the last InitMaterialDrawState for the mesh renderer.
     * UV locations of -1 are dropped, so the list holds 0, 1 or 2 entries in the order a_UV,
     * a_UV2. For example, a program with only a_UV2 yields a one-entry list. Position, normal and
     * tangent are passed as found, including -1.
     */
    internal fun GetMXTShaderAttribArrayPointers(): MXTMeshRenderer.MXTShaderAttribArrayPointers {
        val uvarr = mutableListOf<Int>()
        if (a_UV != -1) uvarr.add(a_UV)
        if (a_UV2 != -1) uvarr.add(a_UV2)

        return MXTMeshRenderer.MXTShaderAttribArrayPointers(a_Position, a_Normal, a_Tangent, uvarr)
    }

    /**
     * Binds a program and pushes this material's state for one draw. It returns false before any
     * draw state is set when no shader can be made or when renderMode differs from RenderMode. A
     * non-null customshaderprogram replaces the material's own shader and skips CheckShader. Even
     * then, the upload still follows m_ShaderUsingError and this material's variant tags. Pair a
     * true result with DeInitMaterialDrawState.
     */
    internal fun InitMaterialDrawState(campos: Vec3, vpMatrixArray: FloatArray, mMatrixArray: FloatArray, nMatrixArray: FloatArray, tMatrixArray: FloatArray, renderMode: Float, customshaderprogram: Int?): Boolean {
        if ((customshaderprogram == null) && !CheckShader()) {
            return false
        }
        // This check comes after CheckShader, so a pass with a non-matching mode still creates the
        // shader on its first call.
        if (renderMode != RenderMode) {
            return false
        }

        val shaderprogram = customshaderprogram ?: m_ShaderHandle
        GLES30.glUseProgram(shaderprogram)

        // Refreshed here for GetMXTShaderAttribArrayPointers to read.
        a_Position = GLES30.glGetAttribLocation(shaderprogram, "a_Position")
        a_Normal = GLES30.glGetAttribLocation(shaderprogram, "a_Normal")
        a_Tangent = GLES30.glGetAttribLocation(shaderprogram, "a_Tangent")
        a_UV = GLES30.glGetAttribLocation(shaderprogram, "a_UV")
        a_UV2 = GLES30.glGetAttribLocation(shaderprogram, "a_UV2")

        // The matrices are uploaded even for the error shader, as single 4x4 column-major arrays
        // passed untransposed, as GL ES requires.
        u_VPMatrix = GLES30.glGetUniformLocation(shaderprogram, "u_VPMatrix")
        if (u_VPMatrix != -1) {
            GLES30.glUniformMatrix4fv(u_VPMatrix, 1, false, vpMatrixArray, 0)
        }

        u_ModelMatrix = GLES30.glGetUniformLocation(shaderprogram, "u_ModelMatrix")
        if (u_ModelMatrix != -1) {
            GLES30.glUniformMatrix4fv(u_ModelMatrix, 1, false, mMatrixArray, 0)
        }

        u_NormalMatrix = GLES30.glGetUniformLocation(shaderprogram, "u_NormalMatrix")
        if (u_NormalMatrix != -1) {
            GLES30.glUniformMatrix4fv(u_NormalMatrix, 1, false, nMatrixArray, 0)
        }

        u_TangentMatrix = GLES30.glGetUniformLocation(shaderprogram, "u_TangentMatrix")
        if (u_TangentMatrix != -1) {
            GLES30.glUniformMatrix4fv(u_TangentMatrix, 1, false, tMatrixArray, 0)
        }

        // With the error shader, no material uniforms, textures or blending are set by this
        // method.
        if (m_ShaderUsingError) {
            //Not populating error material shader variables yet
        } else {
            //Bind Remaining Shader Uniforms
            u_MainUVTransform = GLES30.glGetUniformLocation(shaderprogram, "u_MainUVTransform")
            if (u_MainUVTransform != -1) {
                GLES30.glUniform4f(u_MainUVTransform, u_MainUVTransform_v.x, u_MainUVTransform_v.y, u_MainUVTransform_v.z, u_MainUVTransform_v.w)
            }

            u_DetailUVTransform = GLES30.glGetUniformLocation(shaderprogram, "u_DetailUVTransform")
            if (u_DetailUVTransform != -1) {
                GLES30.glUniform4f(u_DetailUVTransform, u_DetailUVTransform_v.x, u_DetailUVTransform_v.y, u_DetailUVTransform_v.z, u_DetailUVTransform_v.w)
            }

            // The value is 1.0 only after a plugin load and 0 otherwise.
            u_DetailUseUV2 = GLES30.glGetUniformLocation(shaderprogram, "u_DetailUseUV2")
            if (u_DetailUseUV2 != -1) {
                GLES30.glUniform1f(u_DetailUseUV2, u_DetailUseUV2_v)
            }

            u_RevealerSettings = GLES30.glGetUniformLocation(shaderprogram, "u_RevealerSettings")
            if (u_RevealerSettings != -1) {
                // The revealer values are read fresh on every draw, so a changing reveal height
                // reaches the shader without reloading the material.
                u_RevealerSettings_v.x = MXTProductRevealer.REVEALHEIGHT()
                u_RevealerSettings_v.y = MXTProductRevealer.REVEALPLANEY
                GLES30.glUniform4f(u_RevealerSettings, u_RevealerSettings_v.x, u_RevealerSettings_v.y, u_RevealerSettings_v.z, u_RevealerSettings_v.w)
            }

            _Color = GLES30.glGetUniformLocation(shaderprogram, "_Color")
            if (_Color != -1) {
                GLES30.glUniform4f(_Color, _Color_v.r, _Color_v.g, _Color_v.b, _Color_v.a)
            }

            _Metallic = GLES30.glGetUniformLocation(shaderprogram, "_Metallic")
            if (_Metallic != -1) {
                GLES30.glUniform1f(_Metallic, _Metallic_v)
            }

            _Glossiness = GLES30.glGetUniformLocation(shaderprogram, "_Glossiness")
            if (_Glossiness != -1) {
                GLES30.glUniform1f(_Glossiness, _Glossiness_v)
            }

            _BumpScale = GLES30.glGetUniformLocation(shaderprogram, "_BumpScale")
            if (_BumpScale != -1) {
                GLES30.glUniform1f(_BumpScale, _BumpScale_v)
            }

            // A map is bound only when its tag was set at load and its name is non-empty. The
            // handle lookup repeats on each draw while the handle is still -1, so a lookup that
            // fails now is tried again next time.
            if (m_ShaderVariantTags.contains("_ALBEDO_MAP") && _MainTex_n.isNotEmpty()) {
                if (_MainTex_h == -1) {
                    _MainTex_h = MXTTexture.GetTextureHandleFor(_MainTex_n)
                }
                if (_MainTex_h != -1) {
                    _MainTex = GLES30.glGetUniformLocation(shaderprogram, "_MainTex")
                    if (_MainTex != -1) {
                        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _MainTex_h)
                        GLES30.glUniform1i(_MainTex, 0)
                    }
                }
            }

            if (m_ShaderVariantTags.contains("_NORMAL_MAP") && _BumpMap_n.isNotEmpty()) {
                if (_BumpMap_h == -1) {
                    _BumpMap_h = MXTTexture.GetTextureHandleFor(_BumpMap_n)
                }
                if (_BumpMap_h != -1) {
                    _BumpMap = GLES30.glGetUniformLocation(shaderprogram, "_BumpMap")
                    if (_BumpMap != -1) {
                        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _BumpMap_h)
                        GLES30.glUniform1i(_BumpMap, 1)
                    }
                }
            }

            // Emission uses unit 6 and the detail maps use units 4 and 5, the same units
            // DeInitMaterialDrawState unbinds.
            if (m_ShaderVariantTags.contains("_EMISSION_MAP") && _EmissionMap_n.isNotEmpty()) {
                if (_EmissionMap_h == -1) {
                    _EmissionMap_h = MXTTexture.GetTextureHandleFor(_EmissionMap_n)
                }
                if (_EmissionMap_h != -1) {
                    _EmissionMap = GLES30.glGetUniformLocation(shaderprogram, "_EmissionMap")
                    if (_EmissionMap != -1) {
                        GLES30.glActiveTexture(GLES30.GL_TEXTURE6)
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _EmissionMap_h)
                        GLES30.glUniform1i(_EmissionMap, 6)
                    }
                }
            }

            if (m_ShaderVariantTags.contains("_DETAIL_ALBEDO") && _DetailAlbedoMap_n.isNotEmpty()) {
                if (_DetailAlbedoMap_h == -1) {
                    _DetailAlbedoMap_h = MXTTexture.GetTextureHandleFor(_DetailAlbedoMap_n)
                }
                if (_DetailAlbedoMap_h != -1) {
                    _DetailAlbedoMap = GLES30.glGetUniformLocation(shaderprogram, "_DetailAlbedoMap")
                    if (_DetailAlbedoMap != -1) {
                        GLES30.glActiveTexture(GLES30.GL_TEXTURE4)
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _DetailAlbedoMap_h)
                        GLES30.glUniform1i(_DetailAlbedoMap, 4)
                    }
                }
            }

            if (m_ShaderVariantTags.contains("_DETAIL_NORMAL") && _DetailNormalMap_n.isNotEmpty()) {
                if (_DetailNormalMap_h == -1) {
                    _DetailNormalMap_h = MXTTexture.GetTextureHandleFor(_DetailNormalMap_n)
                }
                if (_DetailNormalMap_h != -1) {
                    _DetailNormalMap = GLES30.glGetUniformLocation(shaderprogram, "_DetailNormalMap")
                    if (_DetailNormalMap != -1) {
                        GLES30.glActiveTexture(GLES30.GL_TEXTURE5)
                        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _DetailNormalMap_h)
                        GLES30.glUniform1i(_DetailNormalMap, 5)
                    }
                }
            }

            // Occlusion strength and its second-tileset value are uploaded whenever the tag is
            // present, even with an empty map name. That case can occur on the plugin path, where
            // the tag is added before the texture is resolved.
            if (m_ShaderVariantTags.contains("_OCCLUSION_MAP")) {
                _OcclusionStrength = GLES30.glGetUniformLocation(shaderprogram, "_OcclusionStrength")
                if (_OcclusionStrength != -1) {
                    GLES30.glUniform1f(_OcclusionStrength, _OcclusionStrength_v)
                }

                _AOSecondTileset = GLES30.glGetUniformLocation(shaderprogram, "_AOSecondTileset")
                if (_AOSecondTileset != -1) {
                    GLES30.glUniform1f(_AOSecondTileset, _AOSecondTileset_v)
                }

                if (_OcclusionMap_n.isNotEmpty()) {
                    if (_OcclusionMap_h == -1) {
                        _OcclusionMap_h = MXTTexture.GetTextureHandleFor(_OcclusionMap_n)
                    }
                    if (_OcclusionMap_h != -1) {
                        _OcclusionMap = GLES30.glGetUniformLocation(shaderprogram, "_OcclusionMap")
                        if (_OcclusionMap != -1) {
                            GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
                            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _OcclusionMap_h)
                            GLES30.glUniform1i(_OcclusionMap, 2)
                        }
                    }
                }
            }

            // Emission color, cutoff, detail alpha and detail bump scale are uploaded whenever the
            // program declares them, regardless of tags.
            _EmissionColor = GLES30.glGetUniformLocation(shaderprogram, "_EmissionColor")
            if (_EmissionColor != -1) {
                GLES30.glUniform4f(_EmissionColor, _EmissionColor_v.r, _EmissionColor_v.g, _EmissionColor_v.b, _EmissionColor_v.a)
            }

            _Cutoff = GLES30.glGetUniformLocation(shaderprogram, "_Cutoff")
            if (_Cutoff != -1) {
                GLES30.glUniform1f(_Cutoff, _Cutoff_v)
            }

            // Same shape as the occlusion block: the second-tileset value depends only on the tag,
            // and the map also needs a resolved name and handle.
            if (m_ShaderVariantTags.contains("_METALLIC_GLOSS_MAP")) {
                _MSecondTileset = GLES30.glGetUniformLocation(shaderprogram, "_MSecondTileset")
                if (_MSecondTileset != -1) {
                    GLES30.glUniform1f(_MSecondTileset, _MSecondTileset_v)
                }

                if (_MetallicGlossMap_n.isNotEmpty()) {
                    if (_MetallicGlossMap_h == -1) {
                        _MetallicGlossMap_h = MXTTexture.GetTextureHandleFor(_MetallicGlossMap_n)
                    }
                    if (_MetallicGlossMap_h != -1) {
                        _MetallicGlossMap = GLES30.glGetUniformLocation(shaderprogram, "_MetallicGlossMap")
                        if (_MetallicGlossMap != -1) {
                            GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
                            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, _MetallicGlossMap_h)
                            GLES30.glUniform1i(_MetallicGlossMap, 3)
                        }
                    }
                }
            }

            _DetailAlpha = GLES30.glGetUniformLocation(shaderprogram, "_DetailAlpha")
            if (_DetailAlpha != -1) {
                GLES30.glUniform1f(_DetailAlpha, _DetailAlpha_v)
            }

            _DetailBumpScale = GLES30.glGetUniformLocation(shaderprogram, "_DetailBumpScale")
            if (_DetailBumpScale != -1) {
                GLES30.glUniform1f(_DetailBumpScale, _DetailBumpScale_v)
            }

            u_lightColor = GLES30.glGetUniformLocation(shaderprogram, "u_lightColor")
            // Each light value is copied from MXTLightingSettings before the location check, so
            // the material field tracks the current lighting even when the shader lacks the
            // uniform.
            u_lightColor_v = MXTLightingSettings.V_lightColor
            if (u_lightColor != -1) {
                GLES30.glUniform3f(u_lightColor, u_lightColor_v.x, u_lightColor_v.y, u_lightColor_v.z)
            }

            u_lightDirection = GLES30.glGetUniformLocation(shaderprogram, "u_lightDirection")
            u_lightDirection_v = MXTLightingSettings.V_lightDirection
            if (u_lightDirection != -1) {
                GLES30.glUniform3f(u_lightDirection, u_lightDirection_v.x, u_lightDirection_v.y, u_lightDirection_v.z)
            }

            u_lightDiffuseIntensity = GLES30.glGetUniformLocation(shaderprogram, "u_lightDiffuseIntensity")
            u_lightDiffuseIntensity_v = MXTLightingSettings.V_lightDiffuseIntensity
            if (u_lightDiffuseIntensity != -1) {
                GLES30.glUniform1f(u_lightDiffuseIntensity, u_lightDiffuseIntensity_v)
            }

            u_lightSpecularIntensity = GLES30.glGetUniformLocation(shaderprogram, "u_lightSpecularIntensity")
            u_lightSpecularIntensity_v = MXTLightingSettings.V_lightSpecularIntensity
            if (u_lightSpecularIntensity != -1) {
                GLES30.glUniform1f(u_lightSpecularIntensity, u_lightSpecularIntensity_v)
            }

            u_CameraPos = GLES30.glGetUniformLocation(shaderprogram, "u_CameraPos")
            if (u_CameraPos != -1) {
                GLES30.glUniform3f(u_CameraPos, campos.x, campos.y, campos.z)
            }

            // The cube map is bound whenever the program declares u_EnvironmentMap, regardless of
            // variant tags.
            u_EnvironmentMapHandle = GLES30.glGetUniformLocation(shaderprogram, "u_EnvironmentMap")
            if (u_EnvironmentMapHandle != -1) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE7)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_CUBE_MAP, MXTCubeMapLoader.cubeMapTextureHandle)
                GLES30.glUniform1i(u_EnvironmentMapHandle, 7)
            }

            //// ALPHA MODE CODE
            // handle transparency
            if (RenderMode == 2f) { //Semi-transparent alpha blend
                // Disable writing to opaque depth buffer
                GLES30.glDepthMask(false)
                // Enable blends for semi-opaque/transparent
                GLES30.glEnable(GLES30.GL_BLEND)
                // Set blend function for alpha
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            } else if (RenderMode == 3f) { //Transparent alpha premultiplied
                // Disable writing to opaque depth buffer
                GLES30.glDepthMask(false)
                // Enable blends for semi-opaque/transparent
                GLES30.glEnable(GLES30.GL_BLEND)
                // Set blend function for alpha for premultiplied
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
            } else {
                //Default
                return true
            }

            //Common settings for transparency
            if ((RenderMode == 2f) || (RenderMode == 3f)) {
                // Only modes 2 and 3 reach this point, since other modes return before it. Culling
                // the front faces leaves only back faces drawn, and DeInitMaterialDrawState
                // disables culling again.
                GLES30.glEnable(GLES30.GL_CULL_FACE) // Enable cull face
                GLES30.glCullFace(GLES30.GL_FRONT) //Cull front face
            }
        }

        return true
    }

    companion object {

        /**
         * Maps each key returned by LoadMaterialFromVirtualProductMaterial to its material.
         * Entries stay until ClearMXTMaterialMaps is called.
         */
        internal val MATERIAL_MAP: HashMap<String, MXTMaterial> = hashMapOf()

        /**
         * This only forgets the materials; it deletes no shader or texture objects.
         */
        internal fun ClearMXTMaterialMaps() {
            MATERIAL_MAP.clear()
        }

        /**
         * Returns null for a key that was never loaded or that was cleared.
         */
        internal fun GetMaterialFromVCN(vcn: String): MXTMaterial? {
            return MATERIAL_MAP[vcn]
        }

        /**
         * Builds a material from a virtual product material and an optional plugin material,
         * caches it, and returns its key. The base material's properties are read first. With a
         * plugin, the base maps are then moved into the detail slots and the plugin material fills
         * the main slots. Without a plugin, only the UV transforms are combined.
         */
        internal fun LoadMaterialFromVirtualProductMaterial(virtualProductMaterial: VirtualProductMaterial, material: Material?): String {
            var key: String?

            val hasPlugin = virtualProductMaterial.dataVirtualProductMaterial.pluginId > 0
            // With base VCN "A" and plugin material VCN "B", the key is "AB". When hasPlugin is
            // true but material is null, the key is just "A", yet the plugin path below still
            // runs.
            key = if (!hasPlugin || material == null) {
                virtualProductMaterial.material.asset.dataAsset.vcn
            } else {
                virtualProductMaterial.material.asset.dataAsset.vcn + material.asset.dataAsset.vcn
            }

            // An existing key returns at once, so each key is built once until the cache is
            // cleared, and any random offsets chosen below stay fixed.
            if (MATERIAL_MAP.containsKey(key)) {
                return key
            }

            val newmat = MXTMaterial()
            newmat.MaterialVCN = key
            newmat.PluginID = virtualProductMaterial.dataVirtualProductMaterial.pluginId
            MXTLogging.WrappedLogPrintln("PLUGIN ID " + newmat.PluginID)
            MXTLogging.WrappedLogPrintln("MATERIAL mat vcn " + newmat.MaterialVCN)

            // Each recognised property name writes one field, and unknown names are ignored. A
            // repeated name overwrites the earlier value. A non-numeric value makes toFloat throw
            // NumberFormatException, which aborts the load before anything is cached.
            for (matrop in virtualProductMaterial.material.materialProperties) {
                val materialPropertyName = matrop.name
                // Colors are eight hex digits in RRGGBBAA order, each pair divided by 255. For
                // example, "FF8000FF" gives (1.0, 0.502, 0.0, 1.0). A string shorter than eight
                // characters makes substring throw.
                when (materialPropertyName) {
                    "_Mode" -> newmat.RenderMode = matrop.nameValue.toFloat()
                    "_Color" -> newmat._Color_v = Vec4(
                            matrop.nameValue.substring(0, 2).toInt(16) / 255f,
                            matrop.nameValue.substring(2, 4).toInt(16) / 255f,
                            matrop.nameValue.substring(4, 6).toInt(16) / 255f,
                            matrop.nameValue.substring(6, 8).toInt(16) / 255f)
                    "_Metallic" -> newmat._Metallic_v = matrop.nameValue.toFloat()
                    "_Glossiness" -> newmat._Glossiness_v = matrop.nameValue.toFloat()
                    "_GlossMapScale" -> newmat._GlossMapScale_v = matrop.nameValue.toFloat()
                    "_MSecondTileset" -> newmat._MSecondTileset_v = matrop.nameValue.toFloat()
                    "_BumpScale" -> newmat._BumpScale_v = matrop.nameValue.toFloat()
                    "_OcclusionStrength" -> {
                        // With a plugin, this value comes from the plugin material later, so the
                        // base value is skipped. The continue moves on to the next property of the
                        // for loop.
                        if (hasPlugin) {
                            continue
                        }
                        newmat._OcclusionStrength_v = matrop.nameValue.toFloat()
                    }
                    "_AOSecondTileset" -> newmat._AOSecondTileset_v = matrop.nameValue.toFloat()
                    "_EmissionColor" -> {
                        if (hasPlugin) {
                            continue
                        }
                        newmat._EmissionColor_v = Vec4(
                                matrop.nameValue.substring(0, 2).toInt(16) / 255f,
                                matrop.nameValue.substring(2, 4).toInt(16) / 255f,
                                matrop.nameValue.substring(4, 6).toInt(16) / 255f,
                                matrop.nameValue.substring(6, 8).toInt(16) / 255f)
                    }
                    "_Cutoff" -> {
                        if (hasPlugin) {
                            continue
                        }
                        newmat._Cutoff_v = matrop.nameValue.toFloat()
                    }
                    "_MainTex" -> {
                        // A texture property holds the VCN of one of the material's own textures,
                        // and the first texture with that VCN is used.
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            // Resolution goes from the asset variants to a texture id to a loaded
                            // MXTTexture. If any step gives null, the name stays empty and the tag
                            // is not added, so the variant is built without this map.
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._MainTex_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_ALBEDO_MAP")
                                }
                            }
                        }
                    }
                    "_BumpMap" -> {
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._BumpMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_NORMAL_MAP")
                                }
                            }
                        }
                    }
                    "_MetallicGlossMap" -> {
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._MetallicGlossMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_METALLIC_GLOSS_MAP")
                                }
                            }
                        }
                    }
                    "_OcclusionMap" -> {
                        // Skipped with a plugin, like the scalar properties above, so occlusion,
                        // emission and detail maps then come only from the plugin material.
                        if (hasPlugin) {
                            continue
                        }
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._OcclusionMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_OCCLUSION_MAP")
                                }
                            }
                        }
                    }
                    "_EmissionMap" -> {
                        if (hasPlugin) {
                            continue
                        }
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._EmissionMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_EMISSION_MAP")
                                }
                            }
                        }
                    }
                    "_DetailAlbedoMap" -> {
                        if (hasPlugin) {
                            continue
                        }
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._DetailAlbedoMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_DETAIL_ALBEDO")
                                }
                            }
                        }
                    }
                    "_DetailNormalMap" -> {
                        if (hasPlugin) {
                            continue
                        }
                        var matrtex: MaterialTexture? = null
                        for (mtex in virtualProductMaterial.material.materialTextures) {
                            if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                matrtex = mtex
                                break
                            }
                        }
                        if (matrtex != null) {
                            val vset = matrtex.texture.asset.variants
                            val texvcn = MXTTexture.GetTextureID(vset)
                            if (texvcn != null) {
                                val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                if (mxtTexture != null) {
                                    newmat._DetailNormalMap_n = mxtTexture.textureVCN
                                    newmat.m_ShaderVariantTags.add("_DETAIL_NORMAL")
                                }
                            }
                        }
                    }
                }
            }

            // Mode tags are added after the loop, so _Mode may appear anywhere in the property
            // list. Mode 0 adds no tag.
            if (newmat.RenderMode == 1f) {
                newmat.m_ShaderVariantTags.add("_ALPHA_TEST")
            } else if (newmat.RenderMode == 2f) {
                newmat.m_ShaderVariantTags.add("_ALPHA_BLEND")
            } else if (newmat.RenderMode == 3f) {
                newmat.m_ShaderVariantTags.add("_ALPHA_PREMULTIPLY")
            }

            // With a metallic-gloss map, metallic becomes 1.0 and glossiness takes the gloss map
            // scale; for example, _GlossMapScale 0.8 gives _Glossiness_v 0.8. Any explicit
            // _Metallic or _Glossiness value is overwritten.
            if (newmat.m_ShaderVariantTags.contains("_METALLIC_GLOSS_MAP")) {
                newmat._Metallic_v = 1.0f
                newmat._Glossiness_v = newmat._GlossMapScale_v
            }

            // On the plugin path, the base material becomes a detail layer read with the second UV
            // flag set, and the plugin material fills the main slots. These fixed values replace
            // whatever the base properties set for these fields.
            if (hasPlugin) {
                newmat._AOSecondTileset_v = 0.0f
                newmat._MSecondTileset_v = 1.0f
                newmat._BumpScale_v = 1.0f
                newmat._DetailBumpScale_v = 1.0f
                newmat.u_DetailUseUV2_v = 1.0f
                // Scales multiply and offsets add. For example, scales 2 and 1.5 give tile 3.0,
                // and offsets 0.1 and 0.25 give 0.35. The main UV transform stays at identity on
                // this path.
                val virtTileX: Float = virtualProductMaterial.dataVirtualProductMaterial.scaleX * virtualProductMaterial.material.dataMaterial.scaleX
                val virtTileY: Float = virtualProductMaterial.dataVirtualProductMaterial.scaleY * virtualProductMaterial.material.dataMaterial.scaleY
                val virtOffsetX: Float = virtualProductMaterial.dataVirtualProductMaterial.offsetX + virtualProductMaterial.material.dataMaterial.offsetX
                val virtOffsetY: Float = virtualProductMaterial.dataVirtualProductMaterial.offsetY + virtualProductMaterial.material.dataMaterial.offsetY

                newmat.u_DetailUVTransform_v.x = virtTileX
                newmat.u_DetailUVTransform_v.y = virtTileY
                // For plugin ids above 1, the detail offsets are instead random values in [0, 1).
                // They are picked once, when the material is built.
                newmat.u_DetailUVTransform_v.z = if (newmat.PluginID > 1) Random.nextFloat() else virtOffsetX
                newmat.u_DetailUVTransform_v.w = if (newmat.PluginID > 1) Random.nextFloat() else virtOffsetY

                // The base normal map moves into the detail normal slot, which frees _BumpMap_n
                // for the plugin material's own normal map.
                if (newmat.m_ShaderVariantTags.contains("_NORMAL_MAP")) {
                    newmat.m_ShaderVariantTags.remove("_NORMAL_MAP")
                    newmat.m_ShaderVariantTags.add("_DETAIL_NORMAL")
                    newmat._DetailNormalMap_n = newmat._BumpMap_n
                    newmat._BumpMap_n = ""
                    newmat._DetailBumpScale_v = 1.0f
                }

                // The base albedo likewise becomes the detail albedo and gains the
                // _DETAILBLEND_MULTIPLY tag. Detail alpha is set to 1.0 only for non-zero render
                // modes.
                if (newmat.m_ShaderVariantTags.contains("_ALBEDO_MAP")) {
                    newmat.m_ShaderVariantTags.remove("_ALBEDO_MAP")
                    newmat.m_ShaderVariantTags.add("_DETAIL_ALBEDO")
                    newmat._DetailAlbedoMap_n = newmat._MainTex_n
                    newmat._MainTex_n = ""
                    if (newmat.RenderMode != 0f) {
                        newmat._DetailAlpha_v = 1.0f
                    }
                    newmat.m_ShaderVariantTags.add("_DETAILBLEND_MULTIPLY")
                }

                // Here each map tag is added before its texture is resolved, so a tag can exist
                // with an empty name; InitMaterialDrawState then skips binding that map.
                if (hasPlugin && (material != null)) {
                    for (matrop in material.materialProperties) {
                        val materialPropertyName = matrop.name
                        // Only these six names are read from the plugin material. Everything else,
                        // such as _Color or _Mode, keeps the base material's value.
                        when (materialPropertyName) {
                            "_OcclusionStrength" -> {
                                newmat._OcclusionStrength_v = matrop.nameValue.toFloat()
                                if ((newmat.PluginID < 1) && (newmat._OcclusionStrength_v == 1.0f)) {
                                    newmat._OcclusionStrength_v = 0.65f
                                }
                            }
                            "_EmissionColor" -> {
                                newmat._EmissionColor_v = Vec4(
                                        matrop.nameValue.substring(0, 2).toInt(16) / 255f,
                                        matrop.nameValue.substring(2, 4).toInt(16) / 255f,
                                        matrop.nameValue.substring(4, 6).toInt(16) / 255f,
                                        matrop.nameValue.substring(6, 8).toInt(16) / 255f)
                            }
                            "_Cutoff" -> newmat._Cutoff_v = matrop.nameValue.toFloat()
                            "_MainTex" -> {
                                newmat.m_ShaderVariantTags.add("_ALBEDO_MAP")
                                var matrtex: MaterialTexture? = null
                                for (mtex in material.materialTextures) {
                                    if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                        matrtex = mtex
                                        break
                                    }
                                }
                                if (matrtex != null) {
                                    val vset = matrtex.texture.asset.variants
                                    val texvcn = MXTTexture.GetTextureID(vset)
                                    if (texvcn != null) {
                                        val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                        if (mxtTexture != null) {
                                            newmat._MainTex_n = mxtTexture.textureVCN
                                        }
                                    }
                                }
                            }
                            "_BumpMap" -> {
                                newmat.m_ShaderVariantTags.add("_NORMAL_MAP")
                                var matrtex: MaterialTexture? = null
                                for (mtex in material.materialTextures) {
                                    if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                        matrtex = mtex
                                        break
                                    }
                                }
                                if (matrtex != null) {
                                    val vset = matrtex.texture.asset.variants
                                    val texvcn = MXTTexture.GetTextureID(vset)
                                    if (texvcn != null) {
                                        val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                        if (mxtTexture != null) {
                                            newmat._BumpMap_n = mxtTexture.textureVCN
                                        }
                                    }
                                }
                            }
                            "_OcclusionMap" -> {
                                newmat.m_ShaderVariantTags.add("_OCCLUSION_MAP")
                                var matrtex: MaterialTexture? = null
                                for (mtex in material.materialTextures) {
                                    if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                        matrtex = mtex
                                        break
                                    }
                                }
                                if (matrtex != null) {
                                    val vset = matrtex.texture.asset.variants
                                    val texvcn = MXTTexture.GetTextureID(vset)
                                    if (texvcn != null) {
                                        val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                        if (mxtTexture != null) {
                                            newmat._OcclusionMap_n = mxtTexture.textureVCN
                                        }
                                    }
                                }
                            }
                            "_EmissionMap" -> {
                                newmat.m_ShaderVariantTags.add("_EMISSION_MAP")
                                var matrtex: MaterialTexture? = null
                                for (mtex in material.materialTextures) {
                                    if (mtex.texture.asset.dataAsset.vcn == matrop.nameValue) {
                                        matrtex = mtex
                                        break
                                    }
                                }
                                if (matrtex != null) {
                                    val vset = matrtex.texture.asset.variants
                                    val texvcn = MXTTexture.GetTextureID(vset)
                                    if (texvcn != null) {
                                        val mxtTexture = MXTTexture.GetMXTTexture(texvcn)
                                        if (mxtTexture != null) {
                                            newmat._EmissionMap_n = mxtTexture.textureVCN
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a plugin, product-level and material-level values combine: scales
                // multiply and offsets add. For example, scaleX 2 and 0.5 give tile x 1.0, and
                // offsets 0.2 and 0.3 give 0.5.
                val algoTileX: Float = virtualProductMaterial.dataVirtualProductMaterial.scaleX * virtualProductMaterial.material.dataMaterial.scaleX
                val algoTileY: Float = virtualProductMaterial.dataVirtualProductMaterial.scaleY * virtualProductMaterial.material.dataMaterial.scaleY
                val algoOffsetX: Float = virtualProductMaterial.dataVirtualProductMaterial.offsetX + virtualProductMaterial.material.dataMaterial.offsetX
                val algoOffsetY: Float = virtualProductMaterial.dataVirtualProductMaterial.offsetY + virtualProductMaterial.material.dataMaterial.offsetY
                newmat.u_MainUVTransform_v.x = algoTileX
                newmat.u_MainUVTransform_v.y = algoTileY
                newmat.u_MainUVTransform_v.z = algoOffsetX
                newmat.u_MainUVTransform_v.w = algoOffsetY

                // The detail scale and offset fields combine the same way into the transform that
                // the detail maps use.
                val virtDTileX: Float = virtualProductMaterial.dataVirtualProductMaterial.detailScaleX * virtualProductMaterial.material.dataMaterial.detailScaleX
                val virtDTileY: Float = virtualProductMaterial.dataVirtualProductMaterial.detailScaleY * virtualProductMaterial.material.dataMaterial.detailScaleY
                val virtDOffsetX: Float = virtualProductMaterial.dataVirtualProductMaterial.detailOffsetX + virtualProductMaterial.material.dataMaterial.detailOffsetX
                val virtDOffsetY: Float = virtualProductMaterial.dataVirtualProductMaterial.detailOffsetY + virtualProductMaterial.material.dataMaterial.detailOffsetY
                newmat.u_DetailUVTransform_v.x = virtDTileX
                newmat.u_DetailUVTransform_v.y = virtDTileY
                newmat.u_DetailUVTransform_v.z = virtDOffsetX
                newmat.u_DetailUVTransform_v.w = virtDOffsetY
            }

            // Every value, map name and tag of a newly built material is logged; cache hits return
            // before reaching this.
            MXTLogging.WrappedLogPrintln("_Mode ${newmat.RenderMode}")
            MXTLogging.WrappedLogPrintln("_Color ${newmat._Color_v}")
            MXTLogging.WrappedLogPrintln("_Glossiness ${newmat._Glossiness_v}")
            MXTLogging.WrappedLogPrintln("_GlossMapScale ${newmat._GlossMapScale_v}")
            MXTLogging.WrappedLogPrintln("_Metallic ${newmat._Metallic_v}")
            MXTLogging.WrappedLogPrintln("_MSecondTileset ${newmat._MSecondTileset_v}")
            MXTLogging.WrappedLogPrintln("_BumpScale ${newmat._BumpScale_v}")
            MXTLogging.WrappedLogPrintln("_OcclusionStrength ${newmat._OcclusionStrength_v}")
            MXTLogging.WrappedLogPrintln("_AOSecondTileset ${newmat._AOSecondTileset_v}")
            MXTLogging.WrappedLogPrintln("_EmissionColor ${newmat._EmissionColor_v}")
            MXTLogging.WrappedLogPrintln("_DetailAlpha ${newmat._DetailAlpha_v}")
            MXTLogging.WrappedLogPrintln("_DetailBumpScale ${newmat._DetailBumpScale_v}")
            MXTLogging.WrappedLogPrintln("_DetailUseUV2 ${newmat.u_DetailUseUV2_v}")
            MXTLogging.WrappedLogPrintln("_Cutoff ${newmat._Cutoff_v}")

            MXTLogging.WrappedLogPrintln("_MainTex ${newmat._MainTex_n}")
            MXTLogging.WrappedLogPrintln("_BumpMap ${newmat._BumpMap_n}")
            MXTLogging.WrappedLogPrintln("_OcclusionMap ${newmat._OcclusionMap_n}")
            MXTLogging.WrappedLogPrintln("_MetalicGlossMap ${newmat._MetallicGlossMap_n}")
            MXTLogging.WrappedLogPrintln("_EmissionMap ${newmat._EmissionMap_n}")
            MXTLogging.WrappedLogPrintln("_DetailAlbedoMap ${newmat._DetailAlbedoMap_n}")
            MXTLogging.WrappedLogPrintln("_DetailNormalMap ${newmat._DetailNormalMap_n}")

            for (matdef in newmat.m_ShaderVariantTags) {
                MXTLogging.WrappedLogPrintln("SHADER DEFINE $matdef")
            }

            MXTLogging.WrappedLogPrintln("u_MainUVTransform_v ${newmat.u_MainUVTransform_v}")
            MXTLogging.WrappedLogPrintln("u_DetailUVTransform_v ${newmat.u_DetailUVTransform_v}")

            // The entry is stored only after a complete build, so an exception while parsing
            // leaves no entry and the next call starts over.
            MATERIAL_MAP[key] = newmat

            // Callers receive the key rather than the material and fetch it with
            // GetMaterialFromVCN.
            return key
        }
    }
}
