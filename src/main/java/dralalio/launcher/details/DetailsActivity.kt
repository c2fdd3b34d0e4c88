/*
 * Shows the details dialog for the launch that DetailsManager holds pending, and finishes itself
 * whenever detailsVisible becomes false or null. If that launch was marked finished it plays the
 * exit transition; otherwise it closes at once. onCreate builds the header, icon, adapter, edit
 * button and info button from the pending launch and its DetailsItem. The dialog's vertical
 * position comes from dimensionUnits.dialogY, using the launch's Y and the dialog's measured
 * height. That position is recomputed on each layout change, and on height changes between onStart
 * and onStop. Action events from the pending launch open the rename screen or the icon pack
 * dialog.
 */
package dralalio.launcher.details

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.ui.RenameItemInfoActivity
import dralalio.launcher.ui.ScopedActivity
import dralalio.launcher.util.DimensionUnits
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.getScreenBounds
import dralalio.launcher.util.getTransitionBundle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppItemInfo
import unnamed.ItemInfo

/**
 * Builds the details dialog from the launch pending in detailsManager. With no pending launch it
 * builds no layout and only closes the details after a short delay.
 */
class DetailsActivity : ScopedActivity(), DimensionUnits.HeightListener, CoroutineScope {
    /**
     * Assigned at the start of onCreate on both paths, so every later callback can read it.
     */
    private lateinit var mainViewModel: LauncherComponent
    private lateinit var detailsManager: DetailsManager
    /**
     * Assigned only when onCreate finds a pending launch; the layout and listeners that read it
     * exist only on that path.
     */
    private lateinit var detailsItem: DetailsItem
    /**
     * This is a private copy of the launch. closeDetails sets the manager's reference to null, so
     * the visibility observer reads finished from this copy instead.
     */
    private var pendingLaunch: DetailsManager.PendingLaunch? = null
    /**
     * Set once the rename screen is opened; while it is true, onHeightChanged leaves the dialog's
     * size and position alone.
     */
    private var layoutLocked = false
    /**
     * Null when there was no pending launch, so onResume then registers nothing.
     */
    private var dragListener: ElasticDragDismissFrameLayout.DragListener? = null

    /**
     * Waits 100 ms on the current thread's looper before asking the manager to close. closeDetails
     * acts only while detailsVisible is true, and the observer below then finishes the activity.
     */
    private fun dismissDelayed() {
        Handler().postDelayed({
            mainViewModel.detailsManager.closeDetails(false)
        }, 100)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays the window out behind the system bars with stable insets, so the dialog can be
        // placed by raw screen Y values.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        mainViewModel = LauncherApplication.getLauncherComponent(this)
        detailsManager = mainViewModel.detailsManager

        // Registered before the pending launch is read, so a close from any path, including
        // dismissDelayed, ends this activity.
        detailsManager.detailsVisible.observe(this, Observer<Boolean> { visible ->
            if (visible == null || !visible) {
                val pendingLaunch = pendingLaunch
                when {
                    // finished is true only after closeDetails(true), such as a tap on the dismiss
                    // view; a close with false finishes without the shared-element exit.
                    pendingLaunch != null && pendingLaunch.finished -> finishAfterTransition()
                    else -> finish()
                }
            }
        })

        val pendingLaunch = mainViewModel.detailsManager.pendingLaunch
        when {
            pendingLaunch != null -> {
                this.pendingLaunch = pendingLaunch
                this.detailsItem = pendingLaunch.detailsItem
                // 23 opens the rename screen, 24 the icon pack dialog
                pendingLaunch.actionEvent.observe(this, Observer<Int> { when (it) {
                    // Locking the layout keeps height changes from resizing or moving this dialog
                    // while the rename screen is over it.
                    23 -> {
                        startActivity(Intent(this, RenameItemInfoActivity::class.java))
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        layoutLocked = true
                    }
                    24 -> {
                        // The cast throws if the item is not an ItemInfo.
                        mainViewModel.iconProvider.showIconPackDialogForItem(mainViewModel, this, detailsItem as ItemInfo)
                    }
                    else -> throw SwitchCaseException(it)
                } })
                // The theme must be set before setContentView so the inflated layout picks it up.
                setTheme(mainViewModel.wallpaperThemeManager.getDetailsThemeRes())
                setContentView(R.layout.activity_details)

                val layoutManager = LinearLayoutManager(this)

                mainViewModel.iconManager.setViewIconSize(findViewById<AppCompatImageView>(R.id.icon_image_view))
                findViewById<MaxLayout>(R.id.dialog).maxHeight = mainViewModel.dimensionUnits.maxDialogHeight()
                // The adapter belongs to the PendingLaunch, not to this activity; onDestroy
                // detaches it from the RecyclerView.
                findViewById<RecyclerView>(R.id.recycler_view).adapter = pendingLaunch.adapter
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

                // The stored icon is shown at once. When the item has no custom icon, a preview
                // icon replaces it once it has been computed.
                val icon = detailsItem.icon
                findViewById<AppCompatImageView>(R.id.icon_image_view).setImageDrawable(icon)

                if (!detailsItem.hasCustomIcon) {
                    // Runs in this activity's coroutine scope; only the previewIcon getter runs on
                    // Dispatchers.Default, and the view is updated back on the launching context.
                    launch {
                        val previewIcon = withContext(Dispatchers.Default) {
                            detailsItem.previewIcon
                        }
                        findViewById<AppCompatImageView>(R.id.icon_image_view).setImageDrawable(previewIcon)
                    }
                }

                val buttonEditMode = findViewById<ConstraintLayout>(R.id.button_edit_mode)
                // -1 marks a launch without an editable source
                if (pendingLaunch.launchType != -1) {
                    buttonEditMode.visibility = View.VISIBLE
                    buttonEditMode.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The favourites open in edit mode as the details close.
                            mainViewModel.homeScreen.switchToEditScreen()
                            mainViewModel.eventLogger.logEvent("details_favorites_edit")
                            // Closes with finished false, so the activity finishes without the
                            // exit transition while the home screen switches to edit mode.
                            mainViewModel.detailsManager.closeDetails(false)
                        }
                    })
                } else {
                    buttonEditMode.visibility = View.GONE
                }

                findViewById<TextView>(R.id.header_text_view).text = detailsItem.title

                val isAppShortcut = detailsItem is AppItemInfo
                // INVISIBLE rather than GONE keeps the button's space in the header for items that
                // are not apps.
                findViewById<ImageView>(R.id.info_button).visibility = if (isAppShortcut) View.VISIBLE else View.INVISIBLE
                if (isAppShortcut) {
                    findViewById<AppCompatImageView>(R.id.info_button).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Relies on every AppItemInfo shown here also being an ItemInfo; any
                            // other type makes this cast throw.
                            val item = detailsItem as ItemInfo
                            val sourceBounds = v.getScreenBounds()
                            val options = v.getTransitionBundle()

                            item.onAttach(mainViewModel, sourceBounds, options)
                        }
                    })
                }

                // A tap on the dismiss view that does not move closes with finished true, so the
                // exit transition plays.
                findViewById<DismissView>(R.id.dismiss_view).clickWithoutMovementListener = {
                    detailsManager.closeDetails(true)
                }

                // Repositions the dialog after every layout pass, because dialogY needs the
                // dialog's actual height. Setting y only changes translation, so it does not
                // trigger another layout and loop.
                findViewById<MaxLayout>(R.id.dialog).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        val newY = mainViewModel.dimensionUnits.dialogY(pendingLaunch.launchY, findViewById<MaxLayout>(R.id.dialog).height)
                        findViewById<MaxLayout>(R.id.dialog).y = newY.toFloat()
                    }
                })

                // Created here but only registered with the drag layout in onResume.
                dragListener = ElasticDragDismissFrameLayout.DragListener(this)
            }
            else -> dismissDelayed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marks the launch finished if the details are still visible, so the manager's state never
        // outlives the activity.
        mainViewModel.detailsManager.closeDetails(true)
        // The safe call covers the dismiss path, where no content view was set and the
        // RecyclerView does not exist.
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = null
    }

    override fun onResume() {
        super.onResume()
        findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout).let { layout ->
            dragListener?.let { layout.addListener(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Height updates arrive only while started; onStop removes this listener.
        mainViewModel.dimensionUnits.addListener(this, false)
    }

    override fun onStop() {
        super.onStop()
        mainViewModel.dimensionUnits.removeListener(this)
    }

    override fun onHeightChanged(heightUtil: DimensionUnits) {
        when {
            // On the dismiss path there is no dialog view, so nothing happens. With no pending
            // launch the dialog goes to y 0.
            !layoutLocked -> findViewById<MaxLayout>(R.id.dialog)?.let { dialog ->
                dialog.maxHeight = mainViewModel.dimensionUnits.maxDialogHeight()
                dialog.y = pendingLaunch?.let { mainViewModel.dimensionUnits.dialogY(it.launchY, dialog.height) }?.toFloat() ?: 0f
                dialog.requestLayout()
            }
        }
    }
}
