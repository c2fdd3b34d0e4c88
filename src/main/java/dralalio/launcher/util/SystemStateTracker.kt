package dralalio.launcher.util

import android.content.res.Configuration
import android.os.Build
import dralalio.launcher.core.LauncherModel
import java.util.Locale

class SystemStateTracker(private val level0: LauncherModel) {
    /**
     * Computed once, when the tracker is built. Changes after that are not seen by this instance.
     */
    private val systemState = this.computeSystemState()

    fun hasSystemStateChanged(): Boolean {
        // Also true when no state has been stored yet, because getString then returns null.
        return systemState != level0.sharedPreferences.getString("dralalio.launcher.key.SYSTEM_STATE", null)
    }

    /**
     * Stores the current system state if it differs from the stored one.
     */
    fun saveSystemState() {
        if (!hasSystemStateChanged()) {
            return
        }
        level0.sharedPreferences.edit()
                .putString("dralalio.launcher.key.SYSTEM_STATE", systemState)
                .apply()
    }

    /**
     * Returns a tag built from the locales, the current config, the SDK level and a fixed suffix,
     * so that a change of any of them can be detected.
     * @see saveSystemState
     */
    private fun computeSystemState(): String {
        // From Nougat on, the whole locale list is used as language tags. Before that, only the
        // default locale is used.
        val locale = if (LauncherUtil.ATLEAST_NOUGAT) {
            val resources = level0.context.resources
            val configuration: Configuration = resources.configuration
            configuration.locales.toLanguageTags()
        } else {
            @Suppress("DEPRECATION")
            Locale.getDefault().toString()
        }
        // For example, locales "en-US", config X and SDK 33 give "en-US-X-33-1". Changing the
        // trailing "-1" makes every stored state differ once.
        return locale
                .plus("-").plus(level0.similarLetterGrouping.isGroupSimilarLetters)
                .plus("-").plus(Build.VERSION.SDK_INT)
                .plus("-1")
    }

    companion object {
        fun getLastUpdatedDbTime(level0: LauncherModel): Long {
            // 0 means nothing has been stored yet. The current time is then stored and returned,
            // so the first call sets the baseline.
            return level0.sharedPreferences
                .getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0)
                .let { if (it == 0L) updateLastUpdatedDbTime(level0) else it }
        }

        fun updateLastUpdatedDbTime(level0: LauncherModel) = System.currentTimeMillis().also { lastUpdateTime ->
            level0.sharedPreferences.edit()
                .putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", lastUpdateTime)
                .apply()
        }
    }
}
