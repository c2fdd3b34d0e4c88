/*
 * Base list item that shows a text and an optional icon in an InfoViewHolder. Binding writes only
 * the text or icon that differs from what the holder already shows. isSameAs adds text and icon
 * equality to the base HSI check.
 */
package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.core.LauncherComponent
import unnamed.HomeScreenAdapter.BaseViewHolder
import unnamed.HomeScreenAdapter.InfoViewHolder

abstract class TextIconHsi constructor(mainViewModel: LauncherComponent, primaryOrder: Int,

                                       id: Long, private val text: CharSequence, private val icon: Drawable?)

    : HSI(mainViewModel, primaryOrder, id)

{

    private fun isIconChanged(infoHolder: InfoViewHolder): Boolean {

        return icon != infoHolder.iconImageView.drawable

    }



    private fun isTextChanged(infoHolder: InfoViewHolder): Boolean {

        return text != infoHolder.headerTextView.text

    }



    private fun setText(infoHolder: InfoViewHolder) {

        infoHolder.headerTextView.text = text

    }



    override fun bindViewHolder(viewHolder: BaseViewHolder) {

        // Any other holder type throws IllegalArgumentException, so subclasses must be paired with
        // an InfoViewHolder.
        require(viewHolder is InfoViewHolder) { "Failed requirement for $viewHolder" }



        val infoHolder = viewHolder

        if (isTextChanged(infoHolder)) {

            setText(infoHolder)

        }



        // A null icon differs from a holder still showing a drawable, so the image is cleared.
        if (isIconChanged(infoHolder)) {

            setIcon(infoHolder)

        }

    }



    override fun isSameAs(hsi: HSI): Boolean {

        if (!super.isSameAs(hsi)) {

            return false

        }



        if (hsi !is TextIconHsi) {

            return false

        }



        // A null icon matches only another null icon.
        return text == hsi.text && icon == hsi.icon

    }



    private fun setIcon(infoHolder: InfoViewHolder) {

        infoHolder.iconImageView.setImageDrawable(icon)

    }

}
