package com.vallero.homeserviceswebkittemplate.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/** The camera surface behind the scanner's preview (bound as CameraScanBinding's textureView). */
class CameraTextureView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs)
