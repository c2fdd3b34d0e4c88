/*
 * An info card row on the home screen, one kind per infoType from 0 to 16. Its title and icon are
 * chosen at construction, and its button label and span width are fixed in init. A click runs the
 * action for its infoType: most post an action number to the task relay, some open a page or
 * settings, and several clear a preference flag before asking the optional updater to refresh this
 * row. Title and icon lookups throw SwitchCaseException for any infoType outside 0 to 16, so such
 * an item cannot be built. equals compares only infoType.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.HsiUpdater
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LocationAccess
import dralalio.launcher.util.RemoteConfigGate
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.UiUtils

class InfoScreenItem(
    mainViewModel: LauncherComponent,
    private val updater: HsiUpdater?,
    val infoType: Int,
) : TextIconHsi(
        mainViewModel,
        3,
        IdGenerator.getShortcutId(infoType),
        titleFor(mainViewModel.context, infoType),
        AppCompatResources.getDrawable(mainViewModel.context, iconFor(infoType))
    ), HomeHSI {
    /**
     * Assigned once in init from computeSpanSize and returned as spanCount.
     */
    private val spanSize: Int

    var dismissed = false

    override val spanCount: Int
        get() = spanSize

    override val type: Int
        get() = 10

    override val sortOrder: Int
        get() = infoType

    private val label: CharSequence?

    init {
        // infoType is a constructor property, so it is already set when computeSpanSize reads it
        // here.
        spanSize = computeSpanSize()
        val titleRes = getTitleRes(infoType)
        // A 0 from getTitleRes leaves label null, and bindViewHolder then hides the action text.
        label = if (titleRes != 0) context.resources.getString(titleRes) else null
    }

    private fun computeSpanSize(): Int {
        val singleSpan = 5
        val doubleSpan = 10

        // infoType 4 spans 10 and every other type spans 5; for example infoType 7 gives 5.
        return when (infoType) {
            4 -> doubleSpan
            else -> singleSpan
        }
    }

    override fun onItemClick(
            viewHolder: HomeScreenAdapter.BaseViewHolder,
            v: View
    ) {
        // The base click handling runs before the type-specific action.
        super.onItemClick(viewHolder, v)

        when(infoType) {
            0 -> {
                // Asks to become the default launcher.
                BinarySearchUtils.requestDefaultLauncher(mainViewModel)
            }
            1 -> mainViewModel.notificationHandler.requestAccess()
            2 -> mainViewModel.tasks.postAction(36)
            3 -> mainViewModel.tasks.postAction(26)
            4 -> {
                // apply() updates the in-memory preferences at once, so the row update that
                // follows already sees the flag off.
                mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", false).apply()
                updater?.updateHsi(this)
            }
            5 -> mainViewModel.tasks.postAction(39)
            6 -> RemoteConfigGate.openDownloadLink(mainViewModel, v)
            7 -> {
                // Checks run in order: permission first, then whether location is on. Only with
                // both in place is the row refreshed.
                if (!LocationAccess.hasLocationPermission(context)) {
                    mainViewModel.tasks.postAction(18)
                } else if (!LocationAccess.isLocationEnabled(context)) {
                    LocationAccess.openLocationSettings(context)
                } else {
                    updater?.updateHsi(this)
                }
            }
            8 -> mainViewModel.tasks.postAction(38)
            9 -> mainViewModel.tasks.postAction(9)
            // Types 10 and 11 post the same action.
            10, 11 -> mainViewModel.tasks.postAction(34)
            12 -> mainViewModel.tasks.postAction(43)
            13 -> {
                mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false).apply()
                updater?.updateHsi(this)
            }
            14 -> {
                // Opens a fixed page, then stores a fixed number under the changelog key before
                // the row refresh.
                BinarySearchUtils.openUrl(context, "https://blog.example/shortcuts-finally?source=friends_link&sk=SHARE_KEY_PLACEHOLDER", v)

                // manually update changelog here
                mainViewModel.sharedPreferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157).apply()
                updater?.updateHsi(this)
            }
            15 -> {
                BinarySearchUtils.openUrl(context, "https://issues.example/tracker/issues/1016", v)
                // After opening the page, the weather preference is turned off and the row
                // refreshed.
                mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.WEATHER_ENABLED", false).apply()
                updater?.updateHsi(this)
            }
            16 -> {
                // Queues a HomeScreenFactory on the overlay queue, then clears the flag and
                // refreshes the row.
                mainViewModel.overlayQueue.add(HomeScreenFactory(mainViewModel))
                mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false).apply()
                updater?.updateHsi(this)
            }
            else -> throw SwitchCaseException(infoType)
        }
    }

    override fun bindViewHolder(viewHolder: HomeScreenAdapter.BaseViewHolder) {
        super.bindViewHolder(viewHolder)
        // This throws IllegalArgumentException for any other holder type, after super has already
        // bound it.
        require(viewHolder is HomeScreenAdapter.InfoViewHolder) { "Failed requirement for $viewHolder" }
        // The action text is shown only when a label exists.
        UiUtils.setVisible(viewHolder.actionTextView, label != null)
        if (label != null)
            viewHolder.actionTextView.text = label
    }

    override fun equals(other: Any?): Boolean {
        // Items of the same infoType are equal whatever their component or updater.
        return other is InfoScreenItem && other.infoType == infoType
    }

    override fun hashCode(): Int {
        return super.hashCode() * 31 + infoType
    }

    override fun toString(): String {
        return "InfoHSI{infoType=$infoType}"
    }

    // button label resource for the item, 0 when it shows none
    private fun getTitleRes(infoType: Int): Int {
        // Several types share a label: 0, 4, 5 and 9 to 13 use the platform OK string, and 14 and
        // 16 share one button string.
        return when (infoType) {
            1 -> R.string.notification_access_positive
            2 -> R.string.notification_dots_enable_button_info
            3 -> R.string.dialog_notifications_broken_info_button
            6 -> R.string.update_prompt_positive
            7 -> R.string.weather_location_access_positive
            8 -> R.string.tutorial_long_press_positive
            15 -> R.string.pref_weather_warning_summary
            0,
            4,
            5,
            9,
            10,
            11,
            12,
            13 -> android.R.string.ok
            14,
            16 -> R.string.button_more
            else -> 0
        }
    }

    companion object {
        private fun iconFor(infoType: Int): Int {
            // Types 1 and 3 share one icon, as do 7 and 12.
            return when (infoType) {
                0 -> R.drawable.ic_outline_home_24dp
                1 -> R.drawable.ic_outline_message_24px
                2 -> R.drawable.ic_outline_switch_on_24dp
                3 -> R.drawable.ic_outline_message_24px
                4 -> R.drawable.ic_outline_clock_24dp
                5 -> R.drawable.ic_round_star_border_24px
                6 -> R.drawable.ic_outline_get_app_24px
                7, 12 -> R.drawable.ic_outline_location_on_24px
                8 -> R.drawable.ic_outline_touch_app_24px
                9 -> R.drawable.ic_outline_fiber_new_24px
                10 -> R.drawable.ic_error_outline_24px
                11 -> R.drawable.ic_outline_niagara
                13 -> R.drawable.ic_outline_music_note_24px
                14 -> R.drawable.ic_baseline_link_24px
                15 -> R.drawable.ic_info_outline_white_24dp
                16 -> R.drawable.ic_fireworks_24dp
                else -> throw SwitchCaseException(infoType)
            }
        }

        private fun titleFor(
                context: Context,
                infoType: Int
        ): CharSequence {
            return when (infoType) {
                0 -> {
                    // The format string is filled with the untranslated app name; type 6 does the
                    // same with its own string.
                    String.format(context.resources.getString(R.string.whichHomeApplicationNamed),
                            UiUtils.getUntranslatedString(context, R.string.app_name_untranslated))
                }

                1 -> context.resources.getString(R.string.title_missing_notification_access)
                2 -> context.resources.getString(R.string.notification_dots_enable_title_long)
                3 -> context.resources.getString(R.string.dialog_notifications_broken_title)
                4 -> context.resources.getString(R.string.tutorial_recently_used)
                5 -> context.resources.getString(R.string.tutorial_no_favorites)
                6 -> String.format(context.resources.getString(R.string.update_prompt_title),
                        UiUtils.getUntranslatedString(context, R.string.app_name_untranslated))
                7 -> context.resources.getString(R.string.weather_location_access)
                8 -> context.resources.getString(R.string.tutorial_long_press_text)
                9 -> context.resources.getString(R.string.changelog_widgets_summary)
                10 -> context.resources.getString(R.string.purchase_failed)
                11 -> context.resources.getString(R.string.purchase_verification_complete)
                12 -> context.resources.getString(R.string.weather_enter_location)
                13 -> context.resources.getString(R.string.tutorial_music)
                14 -> context.resources.getString(R.string.changelog_shortcuts)
                15 -> context.resources.getString(R.string.pref_weather_warning)
                16 -> context.resources.getString(R.string.dialog_usage_title)
                else -> throw SwitchCaseException(infoType)
            }
        }
    }
}
