// Build placeholder, not the app's screen: the real MainActivity (src/main/java/.../base/MainActivity.kt) reaches
// every screen and comes into the compile list last (issue 11); until then this lets the code that names it
// (notification taps) compile. Delete this folder and its pom line when base/ is built.
package com.vallero.homeserviceswebkittemplate.base

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
