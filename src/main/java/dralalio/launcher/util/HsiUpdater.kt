/*
 * Keeps a list of InfoScreenItem entries, one per numbered info type, in step with conditions read
 * from the launcher component, notification handler, preferences and remote config. It tells
 * HomeSection when an entry should show or hide. Each entry's dismissed flag holds the latest
 * isActive result and decides its visibility. refresh runs a full pass that can add entries at
 * most once per six hours, and otherwise only re-checks the entries already tracked.
 * updateHsiForType re-checks a single type at any time and may add or remove it.
 */
package dralalio.launcher.util

import android.content.Context
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.weather.WeatherProvider
import unnamed.HomeHSI
import unnamed.HomeSection
import unnamed.InfoScreenItem

class HsiUpdater(private val mainViewModel: LauncherComponent,
                 private val homeScreen: HomeSection) {

    /**
     * Starts at 0, so the first refresh always does the full pass.
     */
    private var lastUpdateTime: Long = 0L
    // 6 hours
    private val refreshIntervalMs: Int = 21600000

    private val context: Context = mainViewModel.context
    /**
     * Holds only types that were available when last checked; an entry is dropped as soon as a
     * check finds its type unavailable.
     */
    private var infoHSIs = ArrayList<InfoScreenItem>(0)

    /**
     * Candidate types are filtered in reverse so that removing an index does not shift those still
     * to be checked. Type 15 always drops out because isAvailable returns false for it.
     */
    private fun addNewHsis() {
        var infoTypes = mutableListOf(0, 1, 2, 4, 6, 9, 10, 11, 14, 15)
        infoTypes.let {
            for (i in it.indices.reversed()) {
                if (!isAvailable(it[i])) {
                    it.removeAt(i)
                }
            }
        }
        // An empty list is rebuilt from scratch. Otherwise only candidates not already present, by
        // InfoScreenItem equality, are added, so existing entries keep their state.
        if (infoHSIs.isEmpty()) {
            infoHSIs = ArrayList(infoTypes.size)
            infoTypes.forEach {
                val infoEntry = InfoScreenItem(mainViewModel, this, it)
                val active = isActive(it)
                infoEntry.dismissed = active
                if (active) {
                    homeScreen.updateHsiVisibility(infoEntry, true)
                }
                infoHSIs.add(infoEntry)
            }
        } else {
            infoTypes.forEach {
                val infoEntry = InfoScreenItem(mainViewModel, this, it)
                if (!infoHSIs.contains(infoEntry)) {
                    val active = isActive(it)
                    infoEntry.dismissed = active
                    if (active) {
                        homeScreen.updateHsiVisibility(infoEntry, true)
                    }
                    infoHSIs.add(infoEntry)
                }
            }
        }
    }

    /**
     * Walks backwards for the same index-safe removal. An unavailable entry is hidden first if it
     * was shown and then removed; an available one is shown or hidden only when its active state
     * changed.
     */
    private fun refreshExistingHsis() {
        for (i in infoHSIs.indices.reversed()) {
            val infoEntry = infoHSIs[i]
            val available = isAvailable(infoEntry.infoType)
            val active = isActive(infoEntry.infoType)
            if (available) {
                if (active != infoEntry.dismissed) {
                    infoEntry.dismissed = active
                    homeScreen.updateHsiVisibility(infoEntry, active)
                }
            } else {
                if (infoEntry.dismissed) {
                    homeScreen.updateHsiVisibility(infoEntry, false)
                }
                infoHSIs.removeAt(i)
            }
        }
        // Releases the backing array once nothing is tracked.
        if (infoHSIs.isEmpty()) {
            infoHSIs.trimToSize()
        }
    }

    fun updateHsi(infoHSI: InfoScreenItem) {
        updateHsiForType(infoHSI.infoType)
    }

    /**
     * When the type is unavailable and nothing is tracked there is nothing to remove, so the
     * method returns early without calling isActive.
     */
    fun updateHsiForType(infoType: Int) {
        val infoAvailable = isAvailable(infoType)
        if (!infoAvailable && infoHSIs.isEmpty()) {
            return
        }
        val infoActive = isActive(infoType)
        val foundIndex = infoHSIs.indexOfFirst { it.infoType == infoType }
        if (foundIndex != -1) {
            val infoEntry = infoHSIs[foundIndex]
            if (infoAvailable) {
                if (infoEntry.dismissed != infoActive) {
                    infoEntry.dismissed = infoActive
                    homeScreen.updateHsiVisibility(infoHSIs[foundIndex], infoActive)
                }
            } else {
                infoHSIs.removeAt(foundIndex)
                if (infoEntry.dismissed) {
                    homeScreen.updateHsiVisibility(infoEntry, false)
                }
            }
        } else if (infoAvailable) {
            val infoEntry = InfoScreenItem(mainViewModel, this, infoType)
            infoEntry.dismissed = infoActive
            infoHSIs.add(infoEntry)
            if (infoActive) {
                homeScreen.updateHsiVisibility(infoEntry, true)
            }
        }
    }

    /**
     * Type 4 is active only while the home section already holds a HomeHSI of type 11; every type
     * not listed is always active.
     */
    private fun isActive(infoType: Int): Boolean {
        return when (infoType) {
            0 -> !FeatureFlags.isDefaultLauncher(context)
            2 -> mainViewModel.notificationHandler.hasNotificationAccess()
            4 -> homeScreen.hsiList.any { (it as HomeHSI).type == 11 }
            else -> true
        }
    }

    /**
     * Example: with the last full pass at time T, a call at T + 21,600,001 ms runs addNewHsis. A
     * call at T + 1,000 ms only refreshes existing entries, and does nothing if none are tracked.
     */
    fun refresh() {
        val updateTime = System.currentTimeMillis()
        if (updateTime > lastUpdateTime + refreshIntervalMs) {
            lastUpdateTime = updateTime
            addNewHsis()
        } else if (infoHSIs.isNotEmpty()) {
            refreshExistingHsis()
        }
    }

    /**
     * Types 9 and 14 compare the stored code with 138 and 157. A missing key reads as 231, which
     * is above both, so neither type is available until a lower code is stored. Types 15 and 16
     * are never available, and any number without a branch throws SwitchCaseException.
     */
    private fun isAvailable(hsiType: Int): Boolean {
        return when (hsiType) {
            0 -> !FeatureFlags.isDefaultLauncher(context)
            1 -> mainViewModel.notificationHandler.run {
                areDotsEnabled() && !hasNotificationAccess()
            }
            2 -> mainViewModel.notificationHandler.run {
                areDotsEnabled() && !isBadgingEnabled()
            }
            3 -> mainViewModel.notificationHandler.run {
                isDotsVisible() && !noAccessPromptNeeded()
            }
            4 -> mainViewModel.run {
                sharedPreferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true) &&
                feedManager.recentFeed.items.isNotEmpty()
            }
            6 -> RemoteConfigGate.isUpdateRequired(mainViewModel.remoteConfig)
            9 -> mainViewModel.sharedPreferences
                    .getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 231) < 138
            14 -> mainViewModel.sharedPreferences
                    .getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 231) < 157
            15, 16 -> false
            10 -> mainViewModel.dataBinder.isReady()
            11 -> mainViewModel.dataBinder.isLoaded()
            13 -> mainViewModel.sharedPreferences
                    .getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)
            12 -> WeatherProvider.needsLocation(mainViewModel)
            else -> throw SwitchCaseException(hsiType)
        }
    }

}
