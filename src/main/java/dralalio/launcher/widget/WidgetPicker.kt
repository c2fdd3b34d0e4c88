/*
 * Owns the launcher's AppWidgetHost and walks one widget at a time through allocate, bind,
 * configure and place. startSelectionActivity allocates an id and stores it as the single pending
 * widget. The bind and configure screens report back through handleActivityResult, which the host
 * activity must forward. placeWidget builds the database item off the main thread and replaces the
 * widget feed, and the feed's replace callback then deletes the previous widget. Any abandoned
 * step deletes the pending id through cancelPending, and create must be used so that the observers
 * and host listening are set up.
 */
package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.ModelDestroyedListener
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.util.isHiddenFromPicker
import dralalio.launcher.util.showAndLogError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ItemInfo
import unnamed.SecondaryWidgetPreviewScreen
import unnamed.SectionNameGenerator
import unnamed.SingleItemFeed
import unnamed.WidgetItem

/**
 * Hosts the favourites widget: lists the providers to choose from, binds a new widget id (asking
 * for the bind permission when needed), runs the provider's configure screen, and puts the result
 * into the widget feed (5), which holds at most one widget. A widget that leaves the feed is
 * deleted from the host and the database.
 */
class WidgetPicker private constructor(private val mainViewModel: LauncherComponent) :
    ModelDestroyedListener, SingleItemFeed.SingletonObserver {

    companion object {
        /**
         * Identifies this launcher's host to the widget service; the ids allocated through
         * appWidgetHost belong to it.
         */
        private const val HOST_ID = 1024
        /**
         * Request codes for startActivityForResult; handleActivityResult claims exactly these two
         * and no others.
         */
        const val REQUEST_BIND_WIDGET = 5403
        const val REQUEST_CONFIGURE_WIDGET = 5404

        /**
         * Registers the new picker for model teardown and for feed changes, and starts the host
         * listening so that bound widgets receive updates; onModelDestroyed stops it.
         */
        fun create(mainViewModel: LauncherComponent): WidgetPicker {
            return WidgetPicker(mainViewModel).also {
                mainViewModel.addModelDestroyedListener(it)
                mainViewModel.feedManager.widgetFeed.addObserver(it)
                it.appWidgetHost.startListening()
            }
        }
    }

    /**
     * A pin request from another app follows the bind: it is checked again before the id is
     * handed on, and told the id once the widget is bound and configured.
     */
    interface WidgetBindCallback {
        fun onWidgetIdBound(appWidgetId: Int)
        fun validatePinRequest(): Boolean
    }

    /**
     * The widget between allocation and placement; only one exists at a time, held in pending.
     */
    private class PendingWidget(
        val appWidgetId: Int,
        val info: AppWidgetProviderInfo,
        val goHome: Boolean,
        val bindCallback: WidgetBindCallback?
    )

    private val context: Context = mainViewModel.context
    private val appWidgetManager = AppWidgetManager.getInstance(context)
    private val appWidgetHost = AppWidgetHost(context, HOST_ID)
    /**
     * Set by startSelectionActivity and cleared by placeWidget or cancelPending.
     */
    private var pending: PendingWidget? = null
    /**
     * The one cached host view; getHostView reuses it, and it is dropped when its widget leaves
     * the feed.
     */
    private var hostView: AppWidgetHostView? = null

    /**
     * Binds a widget of the chosen provider (a row of the chooser, HomeActivity action 28 with the
     * provider as payload), or else shows the chooser screen with every provider that may appear
     * in a picker, by label.
     */
    fun pickWidget(activity: Activity, chosen: AppWidgetProviderInfo? = null) {
        // A chosen provider is bound straight away, and the user goes home once the widget is
        // placed.
        if (chosen != null) {
            startSelectionActivity(chosen, activity, true)
            return
        }
        // Labels are sorted by plain String order, so uppercase labels come before lowercase ones:
        // "Z" sorts ahead of "a".
        val providers = appWidgetManager.installedProviders
            .filter { !it.isHiddenFromPicker }
            .sortedBy { it.loadLabel(activity.packageManager) }
        mainViewModel.homeScreen.switchToLauncherScreen(SecondaryWidgetPreviewScreen(mainViewModel, providers))
    }

    /**
     * Binds a new widget of the provider. goHome returns to the home screen once the widget is
     * placed; options are handed to the bind and, with the id, to bindCallback.
     */
    fun startSelectionActivity(
        info: AppWidgetProviderInfo,
        activity: Activity,
        goHome: Boolean,
        bindCallback: WidgetBindCallback? = null,
        options: Bundle? = null
    ) {
        // A pin request that is no longer valid stops here, before any id is allocated.
        if (bindCallback != null && !bindCallback.validatePinRequest()) return
        // Any earlier unfinished widget is given up and its id deleted, because pending holds only
        // one.
        cancelPending()
        val appWidgetId = appWidgetHost.allocateAppWidgetId()
        pending = PendingWidget(appWidgetId, info, goHome, bindCallback)

        // Without the bind permission this returns false, and the system's bind screen asks the
        // user instead.
        if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider, options)) {
            configure(activity)
        } else {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
            // If the intent cannot be started, the new id is released and the error is shown.
            try {
                activity.startActivityForResult(intent, REQUEST_BIND_WIDGET)
            } catch (e: RuntimeException) {
                cancelPending()
                e.showAndLogError(activity)
            }
        }
    }

    /**
     * Takes the results of the bind and configure screens; false for any other request.
     */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A cancelled or failed screen releases the pending id; RESULT_OK moves on to configuring
        // or placing.
        when (requestCode) {
            REQUEST_BIND_WIDGET -> if (resultCode == Activity.RESULT_OK) configure(activity) else cancelPending()
            REQUEST_CONFIGURE_WIDGET -> if (resultCode == Activity.RESULT_OK) placeWidget() else cancelPending()
            else -> return false
        }
        return true
    }

    /**
     * Sets how the favourites widget spans the row: 0 and 1 keep the tile margins, 2 spans the
     * full width.
     */
    fun setWidgetStyle(style: Int) {
        // Does nothing when the feed holds no widget.
        val widget = mainViewModel.feedManager.widgetFeed.feedItem as? WidgetItem ?: return
        widget.sizeMode = style
        // The row is redrawn from memory first; the database write follows on the IO dispatcher.
        mainViewModel.homeScreen.notifyItemsChanged()
        mainViewModel.launch(Dispatchers.IO) {
            mainViewModel.database.widgetDao().updateAlignment(widget.infoID.column, style)
        }
    }

    /**
     * The view that shows the widget in the given context. One view is kept, because the host
     * sends a widget's updates to the last view created for its id.
     */
    fun getHostView(context: Context, widget: WidgetItem): AppWidgetHostView? {
        // Null when the id is no longer bound to a provider.
        val info = appWidgetManager.getAppWidgetInfo(widget.widgetId) ?: return null
        // The cached view is reused only for the same id and the same context; a different context
        // gets a new view, which then becomes the cached one.
        val view = hostView?.takeIf { it.appWidgetId == widget.widgetId && it.context == context }
            ?: appWidgetHost.createView(context, widget.widgetId, info).also { hostView = it }
        // The provider info is applied again on every call, including for a reused view.
        widget.applyProviderInfo(info)
        return view
    }

    private fun configure(activity: Activity) {
        // Does nothing if the widget was already placed or cancelled.
        val widget = pending ?: return
        // A provider without a configure activity is placed at once.
        if (widget.info.configure == null) {
            placeWidget()
            return
        }
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setComponent(widget.info.configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.appWidgetId)
        try {
            activity.startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET)
        } catch (e: RuntimeException) {
            cancelPending()
            e.showAndLogError(activity)
        }
    }

    private fun placeWidget() {
        val widget = pending ?: return
        // Cleared before any async work, so a repeated result cannot place the same widget twice.
        pending = null
        val bindCallback = widget.bindCallback
        if (bindCallback != null) {
            // Checked again because the request may have become invalid during the bind and
            // configure screens; in that case the id is deleted.
            if (!bindCallback.validatePinRequest()) {
                appWidgetHost.deleteAppWidgetId(widget.appWidgetId)
                return
            }
            // The requesting app learns the id before the database item exists.
            bindCallback.onWidgetIdBound(widget.appWidgetId)
        }

        mainViewModel.launch {
            // ShortcutEntityFactory.addWidget runs on the IO dispatcher; any exception is shown
            // and becomes null.
            val item = withContext(Dispatchers.IO) {
                try {
                    ShortcutEntityFactory.addWidget(mainViewModel, SectionNameGenerator(mainViewModel), widget.info, widget.appWidgetId)
                } catch (e: Exception) {
                    e.showAndLogError(context)
                    null
                }
            }
            if (item == null) {
                // With no item to place, the id is released so it does not stay bound.
                appWidgetHost.deleteAppWidgetId(widget.appWidgetId)
                return@launch
            }
            // Replacing the feed triggers onFeedReplaced for the widget the feed held before.
            mainViewModel.feedManager.widgetFeed.replace(item)
            if (widget.goHome) {
                mainViewModel.homeScreen.switchToMainScreen()
            }
        }
    }

    private fun cancelPending() {
        // Deletes the id from the host; with nothing pending, only the field is cleared.
        pending?.let { appWidgetHost.deleteAppWidgetId(it.appWidgetId) }
        pending = null
    }

    override fun onFeedReplaced(type: Int, oldItemInfo: ItemInfo?, newItemInfo: ItemInfo?) {
        // Only the outgoing widget is handled; a null old item or one that is not a widget does
        // nothing.
        val old = oldItemInfo as? WidgetItem ?: return
        appWidgetHost.deleteAppWidgetId(old.widgetId)
        // Dropping the cached view keeps getHostView from handing out a view for a deleted id.
        if (hostView?.appWidgetId == old.widgetId) hostView = null
        mainViewModel.launch(Dispatchers.IO) {
            // The row is removed by its database id, infoID.column, off the main thread.
            mainViewModel.database.widgetDao().deleteByIds(intArrayOf(old.infoID.column))
        }
    }

    override fun onModelDestroyed() {
        // Pairs with the startListening call in create.
        appWidgetHost.stopListening()
    }
}
