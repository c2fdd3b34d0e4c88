/*
 * Music list row that binds like an InfoHsi and then puts a themed music-note drawable in the icon
 * view. The drawable is built once and kept until the wallpaper's dark-text flag flips.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ThemedDrawable

/**
 * Index is passed as sortOrder, with view type 0 and row type 6.
 */
class MusicItemHsi (
    mainViewModel: LauncherComponent,
    index: Int,
    itemInfo: ItemInfo
) : InfoHsi(mainViewModel, itemInfo, 0, 6, index) {

    /**
     * Holds the last wallpaperColors.isDark value seen by bind, starting false.
     */
    private var wasDarkText = false
    private var noteDrawable: ThemedDrawable? = null

    override fun bind(viewHolder: HomeScreenAdapter.BaseViewHolder) {
        super.bind(viewHolder)

        // The holder must be an AsyncImageViewHolder; the cast throws for any other kind.
        val appIconView = (viewHolder as AsyncImageViewHolder).iconImageView

        // The drawable is rebuilt whenever the flag changes
        if (wasDarkText != mainViewModel.wallpaperThemeManager.isDarkText()) {
            wasDarkText = mainViewModel.wallpaperThemeManager.isDarkText()
            noteDrawable = null
        }

        // The cached drawable is themed only when created, so a change of isDark must clear it
        // first or the old theme stays.
        val drawable = noteDrawable
            ?: ThemedDrawable(appIconView.context.getDrawable(R.drawable.ic_outline_music_note_on_wallpaper_24px)).apply {
                applyTheme(appIconView.context)
            }
                .also { noteDrawable = it }
        appIconView.setImageDrawable(drawable)
    }

}
