/*
 * Fragment that shows the image of one TutorialItem. newInstance stores the item as a serializable
 * argument under "TutorialItem", onCreate reads it back, and onCreateView inflates the layout and
 * sets the image resource. The inflated root is kept so that a configuration change can reload the
 * motion scene of the image layout.
 */
package tutorial

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.afw.retail.R
import com.vallero.homeserviceswebkittemplate.shared.tutorial.TutorialItem

import com.vallero.homeserviceswebkittemplate.views.ViewIds

class TutorialFragment : Fragment() {
    private lateinit var tutorialItem: TutorialItem
    private lateinit var rootView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing or hold no TutorialItem, tutorialItem stays uninitialised
        // and onCreateView throws. Create the fragment through newInstance.
        arguments?.let {
            (it.getSerializable("TutorialItem") as? TutorialItem)?.let { item ->
                tutorialItem = item
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept in a field because onConfigurationChanged looks up views from it. A configuration
        // change before onCreateView would throw.
        rootView = inflater.inflate(R.layout.fragment_tutorial_item, container, false)
        rootView.findViewById<AppCompatImageView>(ViewIds.tutorialImage).apply {
            setImageResource(tutorialItem.image)
        }
        return rootView
    }

    companion object {
        fun newInstance(tutorialItem: TutorialItem): TutorialFragment {
            val fragment = TutorialFragment()
            Bundle().apply {
                // This key must match the one read in onCreate.
                putSerializable("TutorialItem", tutorialItem)
                fragment.arguments = this
            }
            return fragment
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the motion scene description on each configuration change, so the image layout
        // reapplies its constraints for the new configuration.
        rootView.findViewById<ConstraintLayout>(ViewIds.tutorialImageLayout).loadLayoutDescription(R.xml.tutorial_image_motion_scene)
    }
}
