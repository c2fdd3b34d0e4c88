/*
 * Lets the user rename a launcher app or shortcut taken from the details manager's pending launch.
 * onCreate reads that item, closes the details view, applies the theme, fills the edit field with
 * the current label, and looks up the default label (appLabel) on a background coroutine to fill
 * the header, hint and restore button. Each text change recomputes isDefaultName and the restore
 * button's visibility. The positive button or the keyboard's Done action calls onDoneRenaming,
 * which saves the new label to the database entity, records it in an ItemChangeTracker, dispatches
 * the changes and finishes.
 */
package dralalio.launcher.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.savesystem.AppEntityFactory
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.SwitchCaseException

import kotlinx.android.synthetic.main.activity_rename_app.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppItemInfo
import unnamed.ErrorToaster
import unnamed.ItemChangeTracker
import unnamed.ItemInfo
import unnamed.SectionNameGenerator
import unnamed.ShortcutInfo2

class RenameItemInfoActivity : AppCompatActivity() {

    /**
     * Used both to reach the database, app lookups and managers and as the coroutine scope for
     * every launch in this class.
     */
    private lateinit var mainViewModel: LauncherComponent
    /**
     * Assigned only when a pending item exists, so onPause reaches it through a safe call.
     */
    private var inputMethodManager: InputMethodManager? = null

    private lateinit var itemInfo: ItemInfo
    /**
     * True when the field is empty or equals appLabel; onDoneRenaming then saves null instead of
     * the typed text.
     */
    private var isDefaultName: Boolean = false
    /**
     * Default name of the item; it stays empty until the background lookup in onCreate finishes.
     */
    private var appLabel: String = ""

    /**
     * Finishes after 100 ms, posted on a Handler bound to the calling thread's looper.
     */
    private fun closeDelayed() = Handler().postDelayed({ finish() }, 100)

    private fun onDoneRenaming() {
        // Nothing is saved when the text still equals the current label. For example, label "Mail"
        // with text "Mail" only finishes.
        if (itemInfo.label != edit_text.text.toString()) {
            // Example: appLabel "Mail" and text "Mail2" give newLabel "Mail2". A cleared field, or
            // text equal to "Mail", gives null.
            val newLabel: String? = if (isDefaultName) {
                null
            } else {
                edit_text.text.toString()
            }
            // A read-only local copy is what the coroutine below captures.
            val item = itemInfo
            // finish() at the end runs right away. The save continues on this scope without being
            // awaited.
            mainViewModel.launch {
                withContext(Dispatchers.Default) {
                    // return@apply leaves this block early, but apply still returns the tracker.
                    // dispatchChanges then runs with no entry added.
                    ItemChangeTracker(mainViewModel).apply {
                        when (item) {
                            is AppItemInfo -> {
                                val appDao = mainViewModel.database.appDao()
                                val entityFactory = AppEntityFactory(mainViewModel)
                                // A missing saved entity skips the update entirely.
                                val shortcutSaved =
                                    appDao.findById(
                                        item.info.id
                                    ) ?: return@apply

                                // An app whose activity can no longer be found is left unchanged.
                                val appInfo =
                                    mainViewModel.customLauncherApps.findActivity(item.component)
                                        ?: return@apply

                                entityFactory.updateLabel(
                                    appInfo,
                                    shortcutSaved,
                                    newLabel
                                )

                                // A change entry is added only after the update succeeds. A
                                // failure is logged but not shown.
                                try {
                                    appDao.update(shortcutSaved)
                                    addChangeEntry(
                                        ItemChangeTracker.AppChange(
                                            item,
                                            shortcutSaved
                                        ),
                                        true
                                    )
                                } catch (exception: Exception) {
                                    ErrorToaster.logError(exception)
                                }
                            }
                            is ShortcutInfo2 -> {
                                val shortcutDao = mainViewModel.database.shortcutDao()
                                try {
                                    val shortcutSaved =
                                        shortcutDao.getById(
                                            item.info.id
                                        )
                                    // A missing shortcut entity is skipped silently, with no error
                                    // logged.
                                    if (shortcutSaved != null) {
                                        ShortcutEntityFactory.setCustomLabel(
                                            shortcutSaved,
                                            SectionNameGenerator(mainViewModel),
                                            newLabel
                                        )

                                        shortcutDao.update(shortcutSaved)
                                        addChangeEntry(
                                            ItemChangeTracker.ShortcutChange(
                                                item,
                                                shortcutSaved
                                            ),
                                            true
                                        )
                                    }
                                } catch (exception: Exception) {
                                    ErrorToaster.logError(exception)
                                }
                            }
                            else -> throw SwitchCaseException(item.toString())
                        }
                    }
                }.dispatchChanges()
            }
        }

        finish()
    }

    private fun setupHeader() {
        header_text_view.text =
            getString(R.string.edit_rename_app, appLabel)
        edit_text.hint = appLabel
        updateRestoreButton()
    }

    private fun updateRestoreButton() {
        // Example: with appLabel "Mail", both "" and "Mail" count as the default, while "Mai" does
        // not.
        isDefaultName = edit_text.text.let { it.isNullOrEmpty() || it.toString() == appLabel }
        restore_button.visibility = if (isDefaultName) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout extend under the system bars while keeping the inset layout stable.
        with(window.decorView) {
            systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }

        mainViewModel = LauncherApplication.getLauncherComponent(this)
        val detailsManager = mainViewModel.detailsManager
        // The cast throws if the pending details item is not an ItemInfo.
        val itemInfoParsed = mainViewModel.detailsManager.pendingLaunch
            ?.let { it.detailsItem as ItemInfo }

        if (itemInfoParsed != null) {
            itemInfo = itemInfoParsed
            // Any failure shows an error and closes the screen after the delay. This covers an
            // unresolvable app label, a missing shortcut entity and an unexpected item type. On
            // success the header is rebuilt with the loaded label.
            mainViewModel.launch {
                try {
                    appLabel = withContext(Dispatchers.Default) {
                        when (itemInfoParsed) {
                            is AppItemInfo -> {
                                val componentName = itemInfoParsed.component
                                mainViewModel.customLauncherApps.findActivity(componentName)?.label?.toString()
                                    .let { it ?: throw IllegalStateException("App label null") }
                            }
                            is ShortcutInfo2 -> {
                                // The default name for a shortcut is its label from before any rename,
                                // falling back to its label.
                                mainViewModel.database.shortcutDao().getById(itemInfoParsed.info.id)
                                    .let { it ?: throw IllegalStateException("Shortcut entity null") }
                                    .run { originalLabel ?: label }
                            }
                            else -> throw SwitchCaseException(itemInfoParsed.toString())
                        }
                    }

                    setupHeader()
                } catch (exception: Exception) {
                    ErrorToaster.showError(this@RenameItemInfoActivity, exception)
                    closeDelayed()
                }
            }

            // The details view is closed before this screen's theme and layout are applied.
            detailsManager.closeDetails(true)
            val theme = mainViewModel.wallpaperThemeManager.getDetailsThemeRes()
            // setTheme must run before setContentView so the inflated views use the details theme.
            setTheme(theme)

            setContentView(R.layout.activity_rename_app)
            // The field starts with the item's current label, which may be a custom name rather
            // than appLabel.
            edit_text.setText(itemInfoParsed.label)
            inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager

            dismiss_view.clickWithoutMovementListener = {
                finish()
            }

            // The keyboard is toggled only when the field actually took focus.
            if (edit_text.requestFocus()) {
                inputMethodManager?.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)
            }

            mainViewModel.launch { }

            with(icon_image_view) {
                setImageDrawable(itemInfoParsed.icon)
            }

            // Items without a custom icon get a preview icon, computed off the main thread, which
            // replaces the icon set just above.
            if (itemInfoParsed.hasCustomIcon.not()) {
                mainViewModel.launch {
                    val icon = withContext(Dispatchers.Default) {
                        itemInfoParsed.previewIcon
                    }

                    with(icon_image_view) {
                        setImageDrawable(icon)
                    }
                }
            }

            // appLabel may still be empty here, so the header, hint and restore button reflect an
            // empty default until the lookup calls setupHeader again.
            setupHeader()

            edit_text.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        updateRestoreButton()
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                }
            )

            // Setting the text fires afterTextChanged. With text equal to appLabel, isDefaultName
            // becomes true and the button hides itself.
            restore_button.setOnClickListener {
                edit_text.setText(appLabel)
            }

            button_positive.setOnClickListener {
                onDoneRenaming()
            }

            // Only the Done action is consumed. Returning false for other actions leaves them to
            // default handling.
            edit_text.setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        onDoneRenaming()

                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        } else {
            // Without a pending item, the activity finishes after the short delay.
            closeDelayed()
        }
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden whenever the screen is paused, including when it is finishing.
        inputMethodManager?.hideSoftInputFromWindow(edit_text.windowToken, 0)
    }
}
