// Stand-in for the Sesame bridge SDK's SesameShortcut and ShortcutAction (ninja.sesame.lib.bridge.v1):
// a shortcut as the outside Sesame app describes it, with the actions that run it.
package ninja.sesame.lib.bridge.v1

import android.content.Intent
import android.net.Uri

class SesameShortcut(
    val id: String,
    val plainLabel: String,
    val type: String,
    val actions: List<ShortcutAction>,
    val iconUri: Uri? = null,
    val packageName: String? = null,
    val componentName: String? = null
)

class ShortcutAction(val intent: Intent, val category: String? = null)
