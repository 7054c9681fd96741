/*
 * Reads four GLSL source texts from the app's assets into companion fields, compiles and links
 * them into OpenGL ES 3.0 programs, and caches the program handles in one shared map.
 * LoadDefaultShaderSource must run first so the source fields are filled. The Create functions
 * then compile on a cache miss and store the result. The Get functions only read the map and
 * return GL_FALSE (0) when nothing is stored. Every GL call here needs a current GL context on the
 * calling thread.
 */
package com.branotor.cloud.rendering

import android.content.ContentValues
import android.content.Context
import android.opengl.GLES30
import android.util.Log
import com.branotor.cloud.logging.MXTLogging
import java.io.BufferedReader
import java.io.InputStreamReader

internal class MXTShader {
    companion object {

        /**
         * LoadShaders puts this directive in front of every source it compiles. GLSL requires
         * #version to come first, so asset files and variant defines must not carry their own.
         */
        internal val ES30FLAG                  = "#version 300 es"
        internal var SHADER_STANDARD_VERT      = ""
        internal var SHADER_STANDARD_FRAG      = ""
        internal var SHADER_ERROR_VERT         = ""
        internal var SHADER_ERROR_FRAG         = ""
        /**
         * Keys are "STANDARD", "ERROR", or each variant tag followed by "|" in the set's iteration
         * order; for example, {"SKIN","FOG"} gives "SKIN|FOG|". Only nonzero handles are ever
         * stored.
         */
        internal val SHADER_MAP    = HashMap<String, Int>()

        internal fun ClearMXTShaderMaps() = SHADER_MAP.clear()

        /**
         * Returns the compiled shader id, or 0 when creation or compilation fails; on a compile
         * failure the info log is written to Logcat first.
         */
        fun loadShader(type: Int, shaderCode: String): Int {
            // create a vertex shader type (GLES30.GL_VERTEX_SHADER)
            // or a fragment shader type (GLES30.GL_FRAGMENT_SHADER)
            return GLES30.glCreateShader(type).also { shader ->
                if(shader == 0)
                    // Leaves only the lambda, so the 0 from glCreateShader becomes the result
                    // unchanged.
                    return@also;

                // add the source code to the shader and compile it
                GLES30.glShaderSource(shader, shaderCode)
                GLES30.glCompileShader(shader)
                val compileStatus = IntArray(1)
                GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
                if (compileStatus[0] == 0) {
                    Log.e(ContentValues.TAG, "MESSAGE **** SHADER COMPILATION ERROR ${type}:")
                    Log.e(ContentValues.TAG, GLES30.glGetShaderInfoLog(shader))
                    GLES30.glDeleteShader(shader)
                    // Because also is inline, this returns from loadShader itself, so the id of
                    // the just-deleted shader is never handed out.
                    return 0;
                }
            }
        }

        /**
         * Each asset is read line by line with "\n" re-added after every line, and the text is
         * stored in the matching field. A missing asset makes open throw instead of returning
         * false.
         */
        internal fun LoadDefaultShaderSource( context: Context ):Boolean {

            context.assets.open("shaders/MXT_Standard.vert").use { VERT_FILE ->
                BufferedReader(InputStreamReader(VERT_FILE)).use { VERT_READER ->
                    var VERT_LINE: String

                    val VERT_DUMP = StringBuilder()
                    while (VERT_READER.ready()) {
                        VERT_LINE = VERT_READER.readLine()
                        VERT_DUMP.append(VERT_LINE)
                        VERT_DUMP.append("\n")
                    }
                    SHADER_STANDARD_VERT = VERT_DUMP.toString()
                }
            }

            context.assets.open("shaders/MXT_Standard.frag").use { FRAG_FILE ->
                BufferedReader(InputStreamReader(FRAG_FILE)).use { FRAG_READER ->
                    var FRAG_LINE: String

                    val FRAG_DUMP = StringBuilder()
                    while (FRAG_READER.ready()) {
                        FRAG_LINE = FRAG_READER.readLine()
                        FRAG_DUMP.append(FRAG_LINE)
                        FRAG_DUMP.append("\n")
                    }
                    SHADER_STANDARD_FRAG = FRAG_DUMP.toString()
                }
            }

            context.assets.open("shaders/ShaderError.vert").use { VERT_FILE ->
                BufferedReader(InputStreamReader(VERT_FILE)).use { VERT_READER ->
                    var VERT_LINE: String

                    val VERT_DUMP = StringBuilder()
                    while (VERT_READER.ready()) {
                        VERT_LINE = VERT_READER.readLine()
                        VERT_DUMP.append(VERT_LINE)
                        VERT_DUMP.append("\n")
                    }
                    SHADER_ERROR_VERT = VERT_DUMP.toString()
                }
            }

            context.assets.open("shaders/ShaderError.frag").use { FRAG_FILE ->
                BufferedReader(InputStreamReader(FRAG_FILE)).use { FRAG_READER ->
                    var FRAG_LINE: String

                    val FRAG_DUMP = StringBuilder()
                    while (FRAG_READER.ready()) {
                        FRAG_LINE = FRAG_READER.readLine()
                        FRAG_DUMP.append(FRAG_LINE)
                        FRAG_DUMP.append("\n")
                    }
                    SHADER_ERROR_FRAG = FRAG_DUMP.toString()
                }
            }

            // True only when all four sources have text; an empty asset file leads to false.
            return  SHADER_STANDARD_VERT.isNotEmpty()   &&
                    SHADER_STANDARD_FRAG.isNotEmpty()   &&
                    SHADER_ERROR_VERT.isNotEmpty()      &&
                    SHADER_ERROR_FRAG.isNotEmpty()
        }

        /**
         * Returns a linked program id, or GL_FALSE (0) on any failure. It bails out early only
         * when both sources are empty; if just one is empty, that stage is still compiled from the
         * version line alone.
         */
        fun LoadShaders( vertexShaderCode: String, fragmentShaderCode: String ):Int {

            var ProgramHandle = GLES30.GL_FALSE
            if( vertexShaderCode.isEmpty() && fragmentShaderCode.isEmpty() )
                return ProgramHandle;

            val vertexShader:   Int = loadShader(GLES30.GL_VERTEX_SHADER, "$ES30FLAG\n$vertexShaderCode")
            val fragmentShader: Int = loadShader(GLES30.GL_FRAGMENT_SHADER, "$ES30FLAG\n$fragmentShaderCode")
            // GL_FALSE is 0, the same value loadShader returns on failure.
            if( (vertexShader == GLES30.GL_FALSE) || (fragmentShader == GLES30.GL_FALSE) ) {
                // The shader that did compile goes too; deleting 0 is ignored.
                GLES30.glDeleteShader(vertexShader)
                GLES30.glDeleteShader(fragmentShader)
                return ProgramHandle;
            }

            ProgramHandle = GLES30.glCreateProgram()
            GLES30.glAttachShader(ProgramHandle, vertexShader)
            GLES30.glAttachShader(ProgramHandle, fragmentShader)
            GLES30.glLinkProgram(ProgramHandle)
            val linkStatus = IntArray(1)
            GLES30.glGetProgramiv(ProgramHandle, GLES30.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                GLES30.glDeleteProgram(ProgramHandle)
                return GLES30.GL_FALSE
            }

            return ProgramHandle
        }

        /**
         * An empty set compiles or reuses the plain standard program under "STANDARD". Otherwise,
         * each tag becomes a "#define" line after the version directive and before both sources.
         * For example, {"SKIN","FOG"} yields "#define SKIN\n#define FOG\n" and the key
         * "SKIN|FOG|".
         */
        internal fun CreateStandardShaderVariant(varianttags:Set<String>):Int {

            var szShaderOptions = ""
            var szShaderKey = ""
            var ProgramHandle = GLES30.GL_FALSE

            if(varianttags.isEmpty()) {
                MXTLogging.WrappedLogPrintln("SHADER VARIANT STANDARD")
                if( SHADER_MAP.containsKey("STANDARD") )
                    return SHADER_MAP["STANDARD"]!!

                ProgramHandle = LoadShaders(
                    SHADER_STANDARD_VERT,
                    SHADER_STANDARD_FRAG)

                if( ProgramHandle == GLES30.GL_FALSE )
                    return ProgramHandle;

                // A failed build is not cached, so the next call tries to compile again.
                SHADER_MAP["STANDARD"] = ProgramHandle;
                return ProgramHandle;
            }

            for (tag in varianttags) {
                // Any empty tag rejects the whole set before anything is compiled.
                if(tag.isEmpty())
                    return GLES30.GL_FALSE;

                szShaderKey += tag + "|"
                szShaderOptions += "#define " + tag + "\n"
            }

            MXTLogging.WrappedLogPrintln("SHADER VARIANT #DEFINES $szShaderOptions")
            ProgramHandle = LoadShaders(
                "$szShaderOptions\n$SHADER_STANDARD_VERT",
                "$szShaderOptions\n$SHADER_STANDARD_FRAG")

            if( ProgramHandle == GLES30.GL_FALSE )
                return ProgramHandle;

            SHADER_MAP[szShaderKey] = ProgramHandle
            return ProgramHandle
        }

        /**
         * The error program is built once and then reused from the map. A failure returns 0 and
         * leaves the map unchanged, so a later call retries.
         */
        internal fun CreateDefaultErrorShader():Int {
            var ProgramHandle = GLES30.GL_FALSE

            if( SHADER_MAP.containsKey("ERROR") )
                return SHADER_MAP["ERROR"]!!

            ProgramHandle = LoadShaders(
                SHADER_ERROR_VERT,
                SHADER_ERROR_FRAG)

            if( ProgramHandle == GLES30.GL_FALSE )
                return ProgramHandle

            SHADER_MAP["ERROR"] = ProgramHandle
            return ProgramHandle
        }

        /**
         * Only looks up programs and never compiles. The key is built the same way
         * CreateStandardShaderVariant builds it, so the same set in the same order finds the same
         * entry.
         */
        internal fun GetStandardShaderVariantHandle(varianttags: Set<String>):Int {
            var szShaderKey = ""
            // If the set is empty but "STANDARD" is missing, the loop below does not run, and the
            // lookup of key "" returns GL_FALSE.
            if( varianttags.isEmpty() && SHADER_MAP.containsKey("STANDARD") )
                return SHADER_MAP["STANDARD"]!!

            for (tag in varianttags) {
                if(tag.isEmpty())
                    return GLES30.GL_FALSE

                szShaderKey += "$tag|"
            }

            if( !SHADER_MAP.containsKey(szShaderKey) )
                return GLES30.GL_FALSE;

            return SHADER_MAP[szShaderKey]!!
        }

        /**
         * Returns 0 until CreateDefaultErrorShader has succeeded at least once since the map was
         * last cleared.
         */
        internal fun GetDefaultErrorShaderHandle():Int {
            if( !SHADER_MAP.containsKey("ERROR") )
                return GLES30.GL_FALSE

            return SHADER_MAP["ERROR"]!!
        }
    }
}
