/*
 * Keeps the home scrollbar's shared state: the current screen and its sections, whether the
 * scrollbar shows, the drag flag and an item waiting to be scrolled to. attach must run first,
 * since it fills the lateinit screen manager, adapter, icons and settings section that the other
 * methods read. setCurrentScreen publishes a screen's sections through sectionsData, and
 * updateVisibility publishes visibility. An item given to setPendingItem posts an action at once
 * when not dragging, or after the drag ends, and dropPendingItem later switches to its screen and
 * scrolls to it.
 */
package dralalio.launcher.scrollbar

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import unnamed.ColorAndWallpaperInfo
import unnamed.HomeScreenAdapter
import unnamed.HomeScreenType
import unnamed.ItemInfo
import unnamed.ScreenManager

class HomeScrollbarController : Observer<ColorAndWallpaperInfo> {

    companion object {
        @JvmField
        var defaultSection = SectionItem(0)

        val pinnedSection = SectionItem(2)
    }

    private lateinit var mainViewModel: LauncherComponent
    private lateinit var screenManager: ScreenManager
    private lateinit var screenAdapter: HomeScreenAdapter

    private val sectionsData = MutableLiveData<List<SectionIndexer.IndexSection>>()
    private val scrollbarVisibleData = MutableLiveData<Boolean>()

    private var hideScrollbarInHome = false

    private lateinit var homeDrawableLarge: Drawable
    private lateinit var settingsDrawableLarge: Drawable
    private lateinit var settingsSection: SectionItem

    var dragging = false
        private set
    var currentSection: SectionItem? = null

    var currentScreenIndex: Int = -1
        private set
    private var currentScreen: HomeScreenType? = null
    private var pendingScreen: HomeScreenType? = null

    private var pendingItem: ItemInfo? = null

    /**
     * The scrollbar hides only when the preference is on and home is shown, which by default means
     * current screen id 0.
     */
    fun updateVisibility(homeShown: Boolean = mainViewModel.homeScreen.currentScreenId == 0) {
        val scrollbarVisible: Boolean = !(hideScrollbarInHome && homeShown)
        // Assigns only on a real change, so observers never see the same value twice in a row.
        if (scrollbarVisibleData.value == null || scrollbarVisibleData.value != scrollbarVisible) {
            scrollbarVisibleData.value = scrollbarVisible
        }
    }

    fun refreshPendingItem() {
        val currentPendingItem = pendingItem
        val currentPendingScreen = pendingScreen
        if (currentPendingItem != null && currentPendingScreen != null) {
            setPendingItem(currentPendingItem, currentPendingScreen)
        }
    }

    fun goToHome() {
        mainViewModel.tasks.postAction(0)
    }

    /**
     * Icons are built before observeForever because LiveData hands an existing palette to a new
     * observer at once, and onChanged tints both icons. The controller stays registered with no
     * lifecycle to remove it.
     */
    fun attach(mainViewModel: LauncherComponent) {
        this.mainViewModel = mainViewModel
        screenManager = mainViewModel.homeScreen
        screenAdapter = screenManager.getAdapter()

        homeDrawableLarge =
            AppCompatResources.getDrawable(mainViewModel.context, R.drawable.ic_round_star_border_24px)!!
        settingsDrawableLarge = AppCompatResources.getDrawable(
            mainViewModel.context,
            R.drawable.ic_outline_settings_24dp
        )!!

        homeDrawableLarge = LauncherUtil.mutateAndWrapDrawable(homeDrawableLarge)
        settingsDrawableLarge =
            LauncherUtil.mutateAndWrapDrawable(settingsDrawableLarge)

        mainViewModel.sharedPreferences.getBoolean(
            "dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME",
            false
        ).also { hideScrollbarInHome = it }

        // Type 5 is the type that getSectionDrawable maps to the settings icon.
        settingsSection = SectionItem.ofType(
            5,
            mainViewModel.context.getString(R.string.app_name_untranslated_no_debug_tag)
        )
        mainViewModel.wallpaperThemeManager.getColorSchemeLiveData().observeForever(this)
    }

    fun updateDragState(scrollbar: ScrollbarController, dragging: Boolean, feedbackMode: Int) {
        // Set first, so that when a drag ends refreshPendingItem reaches setPendingItem with
        // dragging false and the postponed action is posted.
        this.dragging = dragging

        if (!dragging) {
            val isCurrentScreen = mainViewModel.homeScreen.getCurrentScreen() == currentScreen
            val items = currentScreen?.getVisibleItems()
            if (items != null) {
                refreshPendingItem()

                // Notify every run of consecutive items that need an update
                var updateEnd = 0
                // Runs to items.size inclusive to flush the last run: needsUpdate flags true,
                // true, false, true notify (0,2) at i=2 and (3,1) at i=4.
                for (i in 0..items.size) {
                    if (i >= items.size || !items[i].needsUpdate()) {
                        // Ranges are notified only when this controller's screen is the one shown,
                        // but updateEnd still advances.
                        if (isCurrentScreen) {
                            val updateCount = (i - updateEnd)
                            if (updateCount > 0) {
                                screenManager.notifyItemRangeChanged(updateEnd, updateCount)
                            }
                        }

                        updateEnd = (i + 1)
                    }
                }
            }

            currentSection = null
        } else {
            scrollbar.onDragStarted()
        }

        mainViewModel.scrollbarDragState.setDragging(dragging)
    }

    fun openAllApps() {
        mainViewModel.tasks.postAction(46)
    }

    fun getHideScrollbarInHome(): Boolean = hideScrollbarInHome

    fun setHideScrollbarInHome(hide: Boolean) {
        hideScrollbarInHome = hide
        updateVisibility()
    }

    /**
     * While dragging, the action is held back; updateDragState reposts it through
     * refreshPendingItem when the drag ends.
     */
    fun setPendingItem(itemInfo: ItemInfo, screen: HomeScreenType) {
        pendingItem = itemInfo
        pendingScreen = screen
        if (!dragging) {
            mainViewModel.tasks.postAction(16)
        }
    }

    fun dropPendingItem(scrollbar: ScrollbarController) {
        val currentPendingItem = pendingItem
        val currentPendingScreen = pendingScreen

        if (currentPendingItem != null && currentPendingScreen != null) {
            mainViewModel.homeScreen.switchToLauncherScreen(currentPendingScreen, false)

            // A negative index means the adapter lacks the item, so the screen switches but
            // nothing scrolls.
            val index = screenAdapter.indexOfItemInfo(currentPendingItem)
            if (index >= 0) {
                scrollbar.scrollToPosition(index)
            }

            // The screen is cleared only when both were set, while the item is cleared on every
            // call.
            pendingScreen = null
        }

        pendingItem = null
    }

    /**
     * Both icons are tinted white on a light background and black otherwise.
     */
    override fun onChanged(colorPalette: ColorAndWallpaperInfo) {
        DrawableCompat.setTint(homeDrawableLarge, if (colorPalette.isLightBackground) Color.WHITE else Color.BLACK)
        DrawableCompat.setTint(settingsDrawableLarge, if (colorPalette.isLightBackground) Color.WHITE else Color.BLACK)
    }

    /**
     * Types 1, 12 and 6 share the star icon; any type other than these and 5 throws
     * SwitchCaseException.
     */
    fun getSectionDrawable(sectionType: Int): Drawable {
        return when (sectionType) {
            1, 12, 6 -> homeDrawableLarge
            5 -> settingsDrawableLarge
            else -> throw SwitchCaseException(sectionType)
        }
    }

    fun openSettings() {
        mainViewModel.tasks.postAction(2)
    }

    fun setCurrentScreen(launcherScreen: HomeScreenType, force: Boolean) {
        val currentScreen = currentScreen
        // Without force, this proceeds only for a different screen. With force, it always
        // proceeds, so the same screen republishes its sections.
        if (currentScreen === launcherScreen && !force) {
            return
        }

        this.currentScreen = launcherScreen
        currentScreenIndex = launcherScreen.type

        // Setting the value requires the main thread, and observers of sectionsData then get the
        // new screen's sections.
        sectionsData.value = launcherScreen.sections
    }

    fun getSectionsData(): MutableLiveData<List<SectionIndexer.IndexSection>> = sectionsData
    fun getSettingsSection(): SectionItem = settingsSection
    fun getScrollbarVisibleData(): MutableLiveData<Boolean> = scrollbarVisibleData

    /**
     * Does nothing when no screen is set or the screen has no visible items.
     */
    fun applySectionToItems(section: SectionItem) {
        currentScreen?.run {
            val items = getVisibleItems()
            if (items != null) {
                for (item in items) {
                    item.applySection(section)
                }
            }
        }
    }
}
