/*
 * Supplies the expand tile as a no-argument function: each call creates an enabled EXPAND item
 * with a fresh sequence id and the expand layout.
 */
package dralalio.launcher.details

import dralalio.launcher.details.DetailsAdapter.DetailItem
import dralalio.launcher.details.DetailsAdapter.EnabledDetailItem
import dralalio.launcher.util.IdGenerator

internal object ExpandDetailItemFactory : () -> DetailsAdapter.EnabledDetailItem {
    override fun invoke() =
            EnabledDetailItem(DetailsAdapter.EXPAND, IdGenerator.nextSequenceId(),
            DetailItem.TYPE_EXPAND)
}
