/*
 * Probes device capabilities before AR use: GetSupportSensors asks the SensorManager for default
 * accelerometer, magnetometer and gyroscope sensors, GetSupportedGL builds a throwaway EGL
 * display, pbuffer surface and OpenGL ES 3 context just to read one GL limit and then tears them
 * down, and the permission helpers check or request the camera permission. The methods keep no
 * state between calls, so they can be called in any order.
 */
package com.branotor.cloud.extensions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES30
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object SupportUtil {

    @JvmField
    val permissions =  arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, 		Manifest.permission.ACCESS_FINE_LOCATION)

    //To check if device supports accel, magnetic and gyro sensors
    fun GetSupportSensors(context: Context): Boolean
    {
        var isAccelAvailable = false
        var isMagAvailable = false
        var isGyroAvailable = false


        val  manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        isGyroAvailable = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        isAccelAvailable = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        isMagAvailable =  manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
        // True only when all three sensors exist; any single missing one gives false.
        if (isAccelAvailable && isMagAvailable && isGyroAvailable) {
            return true
        } else {
            return false
        }
    }


    fun GetSupportedGL(): Boolean
    {
        val display: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val configs = arrayOfNulls<EGLConfig>(1)

        //Initialise EGL
        val versions = IntArray(2)
        // Writes the major version into versions[0] and the minor version into versions[1].
        EGL14.eglInitialize(display, versions, 0, versions, 1)

        //Find an appropriate Config Spec
        val configSpec = intArrayOf(
            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
            EGL14.EGL_LEVEL, 0,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,  //<-- check for OpenGL ES 2.0 capability here
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        val configCount = IntArray(1)
        // Asks for at most one matching config; configCount receives how many were returned.
        EGL14.eglChooseConfig(display, configSpec, 0, configs, 0, 1, configCount, 0)

        //Make sure the number of configs is at least 1 (call succeeded and matched at least 1 config)
        if (configCount[0] != 0)
        {
            //Create PBuffer surface
            val config = configs[0]
            // A 64 by 64 offscreen pbuffer is enough, since it only serves to make the context
            // current.
            val surfaceAttribs = intArrayOf(EGL14.EGL_WIDTH, 64, EGL14.EGL_HEIGHT, 64, EGL14.EGL_NONE)
            val surface: EGLSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)

            //Create GLES 3 context
            var supportsMin3 = false
            val contextAttribList = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
            val context: EGLContext? = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, contextAttribList, 0)
            if (context != null)
            {
                //Make Context & Surface Active
                EGL14.eglMakeCurrent(display, surface, surface, context)

                //Check if this context supports more than 224 fragment uniform vectors
                val maxUniformVectors = IntArray(1)
                // The query needs a current context, so it must follow eglMakeCurrent; for example
                // a result of 256 gives true and exactly 224 gives false.
                GLES30.glGetIntegerv(GLES30.GL_MAX_FRAGMENT_UNIFORM_VECTORS, maxUniformVectors, 0)
                supportsMin3 = maxUniformVectors[0] > 224

                //Cleanup
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroyContext(display, context)
            }
            //Cleanup surface
            EGL14.eglDestroySurface(display, surface)

            EGL14.eglTerminate(display)
            return supportsMin3
        }
        else
        {
            EGL14.eglTerminate(display)
            return false
        }
    }

    fun hasCameraPermission(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The result arrives in the fragment's permission callback tagged with request code 13560.
     */
    fun requestCameraPermission(fragment: Fragment){
        fragment.requestPermissions(
            arrayOf(Manifest.permission.CAMERA), 13560
        )
    }


}
