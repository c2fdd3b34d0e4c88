/*
 * Sets view visibility, and reads strings in English whatever the device locale.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.res.Configuration
import android.view.View
import java.util.Locale

object UiUtils {
    fun setVisible(view: View, visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The string of the default (English) resources, whatever the device language is. */
    fun getUntranslatedString(context: Context, stringRes: Int): String {
        // A copy is edited, so the context's own configuration keeps its locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        return context.createConfigurationContext(config).getString(stringRes)
    }
}
