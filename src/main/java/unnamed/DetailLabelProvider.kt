/*
 * Maps an integer action id to a string key naming its detail label, or null for any id not
 * listed.
 */
package unnamed

object DetailLabelProvider {

    fun getDetailLabel(actionId: Int): String? {
        return when (actionId) {
            1 -> "details_mu_bl_add"
            2 -> "details_mu_bl_remove"
            3 -> "details_default_clock"
            11 -> "details_rename"
            12 -> "details_edit_icon"
            17 -> "details_uninstall"
            // Several ids share one key here and on the favorites line, so the mapping cannot be
            // reversed to a single id.
            14, 15 -> "details_blacklist_add"
            4 -> "details_blacklist_remove"
            10 -> "details_media_expanded"
            5, 6, 9 -> "details_favorites_add"
            7 -> "details_favorites_remove"
            else -> null
        }
    }
}
