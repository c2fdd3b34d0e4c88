/*
 * Tracks which launcher screen is current and feeds that screen's items into one
 * HomeScreenAdapter. initScreens must run first, because the three lateinit screens are read by
 * almost every other method. Screen changes go through switchToScreen or switchToLauncherScreen.
 * Both refuse a change while busy or when the target type is already current, unless forced. Both
 * end in setCurrentScreen, which hides the old screen's state and refreshes the new one. Edits
 * made on the edit screen (type 6) reach the favourites feed only through applyEdits.
 */
package unnamed

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationWrapper
import dralalio.launcher.util.PackageUser
import dralalio.launcher.util.ScreenToast

class ScreenManager(private val mainViewModel: LauncherComponent) {

    private lateinit var homeScreen: HomeScreen
    private lateinit var allAppsScreen: AllAppsScreen

    /**
     * setCurrentScreen reads this before replacing it, so it has to hold a screen even before the
     * first real switch.
     */
    private lateinit var currentLauncherScreen: HomeScreenType

    /**
     * Set through setBusy; while true, only forced switches go through.
     */
    private var isBusy: Boolean = false

    private val adapter = HomeScreenAdapter()

    /**
     * Walks the adapter in order and keeps each animated AnimatableItem's info once, so an app
     * shown twice counts a single time.
     */
    val selectedApps: List<ItemInfo>
        get() {
            val apps = mutableListOf<ItemInfo>()
            for (hsi in adapter.items) {
                if (hsi is AnimatableItem && hsi.isAnimated) {
                    val info = hsi.itemInfo
                    if (!apps.contains(info)) {
                        apps.add(info)
                    }
                }
            }
            return apps
        }

    val dragCallback = ItemMoveCallback(0, 0, adapter)

    val currentScreenId: Int
        get() = currentLauncherScreen.type

    fun getCurrentScreen() = currentLauncherScreen

    fun getHomeScreen() = homeScreen

    fun initScreens() {
        // Gives currentLauncherScreen an initial value, because setCurrentScreen reads it on the
        // first switch.
        currentLauncherScreen = HomeScreenType.create(mainViewModel, -1)
        homeScreen = HomeScreenType.create(mainViewModel, 0) as HomeScreen
        allAppsScreen = HomeScreenType.create(mainViewModel, 1) as AllAppsScreen
    }

    fun getAdapter(): HomeScreenAdapter = adapter

    fun getAllAppsScreen(): AllAppsScreen = allAppsScreen

    fun refreshAdapter() {
        adapter.notifyAllChanged()
    }

    fun notifyItemsChanged() {
        // The count comes from the current screen's hsiList, so it matches the adapter only after
        // updateItems or setItems has pushed that list.
        adapter.notifyItemRangeChanged(0, currentLauncherScreen.hsiList.size)
    }

    fun refresh(mainViewModel: LauncherComponent) {
        allAppsScreen.bind()
        homeScreen.initSections()
        adapter.bindMainViewModel(mainViewModel)
        // This returns false, with no refresh, when home is already current or isBusy is set.
        switchToMainScreen()
    }

    fun applyEdits() {
        // screen 6 is the edit home screen
        if (currentLauncherScreen.type == 6) {
            // The feed is overwritten with the adapter's current order, so a drag on the edit
            // screen becomes the saved favourites order.
            val favoritesFeed = mainViewModel.feedManager.favoritesFeed
            favoritesFeed.setItems(collectHomeApps())
        }
    }

    fun onStart() {
        currentLauncherScreen.onShow()
    }

    fun onStop() {
        currentLauncherScreen.onHide()
    }

    fun isEditMode(): Boolean {
        return currentLauncherScreen.consumesBack()
    }

    fun isCurrentScreen(launcherScreen: HomeScreenType): Boolean = currentLauncherScreen == launcherScreen

    /**
     * Keeps only infos already in the favourites feed, in adapter order and without duplicates. It
     * can reorder or drop favourites but never add one. Example: favourites {A,B,C} and adapter C,
     * X, A, C give [C, A].
     */
    private fun collectHomeApps(): List<ItemInfo> {
        val favoritesFeed = mainViewModel.feedManager.favoritesFeed

        val apps = ArrayList<ItemInfo>(favoritesFeed.items.size)
        for (item in adapter.items) {
            if (item is InfoHsi) {
                val info = item.itemInfo
                if (favoritesFeed.contains(info) && !apps.contains(info)) {
                    apps.add(info)
                }
            }
        }
        return apps
    }

    /**
     * Acts on the first InfoHsi or ClickableItem only; with neither present, nothing happens.
     */
    fun clickFirstItem() {
        for (item in adapter.items) {
            if (item is InfoHsi) {
                item.itemInfo.openView(mainViewModel, null, item, null)
                break
            } else if (item is ClickableItem<*>) {
                item.onClick(null)
                break
            }
        }
    }

    fun showScreenToast() {
        val context = mainViewModel.context
        ScreenToast.show(context, currentLauncherScreen.type)
    }

    fun setBusy(b: Boolean) {
        isBusy = b
    }

    fun updateItems() {
        adapter.setItems(currentLauncherScreen.hsiList)
    }

    fun notifyItemChanged(position: Int) {
        adapter.updateItem(position)
    }

    fun notifyItemMoved(from: Int, to: Int) {
        adapter.moveItem(from, to)
    }

    fun notifyItemRangeChanged(start: Int, count: Int) {
        adapter.notifyItemRangeChanged(start, count)
    }

    fun setItems(homeScreenItems: List<BaseHSI>) {
        adapter.setItems(homeScreenItems)
    }

    fun setHomeItems(newHomeScreenItems: List<BaseHSI>) {
        adapter.replaceItems(newHomeScreenItems)
    }

    fun updateUsers(packageUsers: List<PackageUser>) {
        homeScreen.refreshForPackages(packageUsers)
        allAppsScreen.refreshForPackages(packageUsers)
    }

    /**
     * The screen's list is changed before the adapter is told. Example: from 2, to 0 turns [a,b,c]
     * into [c,a,b].
     */
    fun moveItem(from: Int, to: Int): Boolean {
        if (!canMove(from, to)) return false
        val items = currentLauncherScreen.hsiList
        items.add(to, items.removeAt(from))
        adapter.updateItem(from)
        adapter.moveItem(from, to)
        return true
    }

    fun canMove(from: Int, to: Int): Boolean {
        if (from == to) return false
        // Throws if to is outside adapter.items. The target must also pass the home screen's
        // canShowItem check.
        val target = adapter.items[to]
        if (!mainViewModel.homeScreen.canShowItem(target)) return false
        // Outside the edit screen every move is refused, so moveItem only works on type 6.
        return if (currentLauncherScreen.type == 6) {
            (currentLauncherScreen as EditHomeScreen).canMove(from, to)
        } else {
            false
        }
    }

    fun switchToMainScreen(): Boolean = switchToLauncherScreen(homeScreen)

    /**
     * A fresh EditHomeScreen is built on each call, but the switch is refused when type 6 is
     * already current.
     */
    fun switchToEditScreen(): Boolean = switchToLauncherScreen(EditHomeScreen(mainViewModel))

    fun switchToScreenId(screenId: Int): Boolean = switchToScreen(screenId)

    fun canShowItem(hsi: BaseHSI): Boolean {
        // On home (type 0), only InfoHsi entries whose info is in favourites pass. On the edit
        // screen (type 6), any InfoHsi passes. Every other screen passes none.
        return when (currentLauncherScreen.type) {
            0 -> hsi is InfoHsi && mainViewModel.feedManager.favoritesFeed.contains(
                hsi.itemInfo
            )

            6 -> hsi is InfoHsi
            else -> false
        }
    }

    fun onDestroy() {
        currentLauncherScreen.markDirty()
    }

    fun updateCheckBox(checkBoxInfoHSI: SelectableItemHsi) {
        val blacklistInfo = checkBoxInfoHSI.itemInfo
        val items = adapter.items
        // Every entry for the same info is refreshed, not only the one passed in.
        items.forEachIndexed { index, item ->
            if (item is SelectableItemHsi && item.itemInfo == blacklistInfo) {
                item.refreshSelected()
                adapter.updateItem(index, 1)
            }
        }
    }

    fun switchToScreen(type: Int, force: Boolean = false): Boolean {
        if (force.not()) {
            if (isBusy) return false
            if (currentScreenId == type) return false
        }

        // Types 0 and 1 reuse the screens from initScreens. Any other type is created and bound
        // anew on each switch.
        val screen = when (type) {
            0 -> homeScreen
            1 -> allAppsScreen
            else -> HomeScreenType.create(mainViewModel, type).apply { bind() }
        }

        setCurrentScreen(screen)
        return true
    }

    fun onNotificationUpdate(packageNameHash: Long) {
        adapter.items.forEachIndexed { index, item ->
            if (item is NotificationWrapper) {
                if (item.key.matches(packageNameHash)) {
                    // Only entries whose key matches the hash are redrawn, with payload 3.
                    adapter.updateItem(index, 3)
                }
            }
        }
    }

    private fun setCurrentScreen(screen: HomeScreenType) {
        // The outgoing screen's dirty flag is cleared, and it is unregistered unless it is a main
        // screen.
        currentLauncherScreen.clearDirty()

        if (currentLauncherScreen.isMainScreen().not()) {
            currentLauncherScreen.unregister()
        }

        currentLauncherScreen = screen

        // The toast reads currentLauncherScreen.type, so it has to come after the assignment.
        showScreenToast()
        currentLauncherScreen.refresh()
    }

    fun switchToLauncherScreen(newLauncherScreen: HomeScreenType, force: Boolean = false): Boolean {
        if (force.not()) {
            if (isBusy) return false
            // Types are compared, not instances, so a new screen object of the current type is
            // refused unless force is set.
            if (currentLauncherScreen.type == newLauncherScreen.type) return false
        }
        setCurrentScreen(newLauncherScreen)
        return true
    }

    /** Long-press on the home list's background: edit favourites. */
    fun onLongPress() {
        // The result of the switch is ignored, so a refused switch does nothing.
        if (currentScreenId == 0) switchToEditScreen()
    }

    /** Swipe up on home opens all apps. */
    fun onSwipeUp(): Boolean = currentScreenId == 0 && switchToScreen(1)

    /** FAB: Google button on home, done on the selection screens, back home elsewhere. */
    fun onFabClick() {
        // The first matching branch wins, so a screen matching several types follows the earliest
        // branch.
        when (val screen = currentLauncherScreen) {
            is HomeSection -> screen.onFabClick()
            is ListScreen -> screen.onDone()
            is HsiSelectScreen -> switchToScreen(10)
            else -> {
                // The edits are applied before leaving, because applyEdits acts only while type 6
                // is still current.
                applyEdits()
                switchToMainScreen()
            }
        }
    }

    /** FAB long press: the assistant on home. */
    fun onFabLongClick() {
        (currentLauncherScreen as? HomeSection)?.onFabLongClick()
    }

    /** End of a drag on the edit screen: the new order is saved. */
    fun onMoveFinished() = applyEdits()

    fun refreshCurrentScreen() = currentLauncherScreen.refresh()
}
