/*
 * Adapts a Sesame library shortcut to an ItemInfo for the current profile: the label is bound at
 * construction, opening hands the shortcut to shortcutHelper, and the preview icon is loaded with
 * a tint taken from the app's stored color when that contrasts enough with the shortcut
 * background, else from a fixed color.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherModel
import dralalio.launcher.savesystem.sql.PackedCoordinate
import dralalio.launcher.scrollbar.HomeScrollbarController
import dralalio.launcher.util.IconLoader
import dralalio.launcher.util.PackageUser
import ninja.sesame.lib.bridge.v1.SesameShortcut

/**
 * Wraps a shortcut as an item at the given position with coordinate component 3; a shortcut
 * without a package name uses the fallback package.
 */
class SesameItemInfo(level0: LauncherModel,

                  val sesameShortcut: SesameShortcut,

                  position: Int

) : ItemInfo(level0,

        PackageUser(

                sesameShortcut.packageName ?: "ninja.sesame.app.edge",

                level0.profileHelper.userHandle),

        PackedCoordinate(position, 3)

) {

    init {

        // Bound here so the label is set before the item is first used.
        addLabel(position)

    }



    override fun openView(mainViewModel: LauncherComponent, view: View?, hsi: HSI?, bundle: Bundle?) {

        // The view, item and bundle are ignored; shortcutHelper alone opens the shortcut.
        mainViewModel.shortcutHelper.registerSesameShortcut(sesameShortcut)

    }



    /**
     * The label is the shortcut's plainLabel as it stands; a later call binds it again for the
     * given position.
     */
    fun addLabel(position: Int) {

        val label: String = sesameShortcut.plainLabel

        // Every shortcut goes into the "#" label and the default scrollbar section.
        bind(position, label, "#", null, 0, HomeScrollbarController.defaultSection, 0, 0)

    }



    /**
     * Nothing is cached here; each read loads the icon again.
     */
    override val previewIcon: Drawable?

        get() {

            // Suggestion-type shortcuts have no preview icon.
            if ("suggestion" == sesameShortcut.type) return null



            // The background is both passed to the loader and used as the contrast partner below.
            val backgroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)

            return IconLoader.loadShortcutIcon(context, sesameShortcut, backgroundColor) {

                val packageName = sesameShortcut.packageName

                if (packageName != null) {

                    // Palette lookup is per package and profile; a null or 0 result falls through
                    // to the default foreground color.
                    val paletteColor = level0.database.appDao.lookup(packageName, level0.profileHelper.profileId)

                    // Use the cached app color only if it contrasts enough with the background.
                    if (paletteColor != null && paletteColor != 0
                            && ColorUtils.calculateContrast(paletteColor, backgroundColor) > 2.5) {

                        // Contrast runs from 1 for equal colors to 21 for black on white; e.g. a
                        // dark app color on a light background clears the 2.5 bar, while a
                        // near-equal tint at about 1.2 does not.
                        return@loadShortcutIcon paletteColor

                    }

                }

                // Reached when there is no package name, no usable stored color or too little
                // contrast.
                ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)

            }

        }



    /**
     * Shortcut items can never be selected.
     */
    override val isSelectable: Boolean

        get() = false

}
