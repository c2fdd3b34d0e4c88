/*
 * Holds the toolbar and FAB state as LiveData. setScreen copies the title, search visibility, up
 * arrow and FAB icon from the shown screen, posting only real changes. applyFabColors sets the FAB
 * background and re-tints the current icon. It also remembers the tint for the icons of later
 * screens.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.MutableLiveData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.util.TintedDrawable

/**
 * The toolbar and FAB state of the shown screen, which the home activity observes.
 */
class IconGrid(private val wallpaperThemeManager: WallpaperThemeManager) {
    val title = MutableLiveData<CharSequence?>(null)
    val searchViewVisible = MutableLiveData(false)
    val homeAsUpEnabled = MutableLiveData(false)
    val fabIcon = MutableLiveData<TintedDrawable?>(null)

    /** The shown screen takes back presses (edit mode): its top strip is clipped. */
    var isEditMode = false
        private set

    private var fabIconColor = Color.WHITE
    private var screenType: Int? = null

    /** Reads the toolbar title, search field, up arrow and FAB icon of [screen]. */
    fun setScreen(screen: HomeScreenType) {
        isEditMode = screen.consumesBack()
        // A screen without its own FAB icon falls back to its done icon. With neither, fabIcon
        // becomes null and isFabVisible is false.
        val fab = screen.fabIcon ?: screen.doneIcon
        fab?.setTintColor(fabIconColor)
        // Another screen's toolbar slides in anew, so the search screen's slide-in opens search.
        if (screen.type != screenType) title.value = null
        screenType = screen.type
        // Comparing first avoids notifying observers again when the title is unchanged.
        if (title.value != screen.title) title.value = screen.title
        searchViewVisible.value = screen.type == 1 || screen.type == 5 || screen.type == 11 || screen.type == 12
        homeAsUpEnabled.value = screen.type != 0
        // Compared by identity: the same drawable object is not posted again, even though its tint
        // was just updated in place.
        if (fabIcon.value !== fab) fabIcon.value = fab
    }

    fun isFabVisible(): Boolean = fabIcon.value != null

    /** FAB in the scheme's primary colour, its icon dark or light for contrast. */
    fun applyFabColors(fab: FloatingActionButton, primaryColor: Int, isLightBackground: Boolean) {
        fab.backgroundTintList = ColorStateList.valueOf(primaryColor)
        // Example: white, with luminance 1.0, gives a black icon, and a dark blue gives white.
        // Exactly 0.5 counts as dark, so the icon is white.
        fabIconColor = if (ColorUtils.calculateLuminance(primaryColor) > 0.5) Color.BLACK else Color.WHITE
        fabIcon.value?.setTintColor(fabIconColor)
    }
}
