/*
 * Builds a plain ListView whose rows show each MoreNavigationItem's title in declaration order. A
 * tap is sent through ReceiverRegistry without keep, so with no receiver registered it is dropped.
 */
package navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.vallero.homeserviceswebkittemplate.shared.enums.MoreNavigationItem
import com.vallero.homeserviceswebkittemplate.shared.receivers.MoreNavigationReceiver
import com.vallero.homeserviceswebkittemplate.shared.receivers.ReceiverRegistry

/** The More screen's list of entries: the chosen one goes to the registered MoreNavigationReceiver. */
class NavigationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Rows follow this array's order, so a tap's position indexes straight into it; for
        // example, position 1 is NotificationPreferences.
        val items = MoreNavigationItem.values()
        return ListView(inflater.context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.title })
            setOnItemClickListener { _, _, position, _ ->
                ReceiverRegistry.send(MoreNavigationReceiver::class.java) { it.onItemSelected(items[position]) }
            }
        }
    }
}
