package activity

import androidx.appcompat.app.AppCompatActivity

/** The base of the app's activities: an AppCompat activity, which hosts fragments. */
open class FragmentActivityHost : AppCompatActivity()
