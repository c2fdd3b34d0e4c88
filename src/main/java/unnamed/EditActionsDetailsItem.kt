package unnamed

import android.content.Intent
import dralalio.launcher.details.DetailsItem

/**
 * Details of the actions of an item: the details offer adding an app as an action, and a Sesame
 * action when intent (the Sesame app's editor) is set.
 */
class EditActionsDetailsItem(val detailsItem: ItemInfo, val intent: Intent?) : DetailsItem by detailsItem
