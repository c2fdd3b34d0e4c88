/*
 * Builds a view intent for a URL; the caller must start it.
 */
package dralalio.launcher.util

import android.content.Intent
import android.net.Uri

object ExternalLinks {
    fun viewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
}
