/*
 * Shows a confirmation screen for the shortcut or app-widget pin request carried by the launching
 * intent, then accepts or dismisses it. onCreate extracts the request, picks a layout by request
 * type and fills in the label and icon, loading images off the main thread. On the positive
 * button, a shortcut is accepted at once. A widget first goes through the widget host's selection
 * activity, with this activity passed as the bind callback; onWidgetIdBound then accepts the
 * request with the bound id. onActivityResult forwards results to the widget host, and
 * requestAccepted lets onPause close the screen once a widget has been accepted.
 */
package dralalio.launcher.ui

import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.BitmapDrawableWrapper
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.fadeIn
import dralalio.launcher.util.showAndLogError
import dralalio.launcher.widget.WidgetPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ShortcutItemInfo

class AddItemActivity : ImmersiveActivity(), View.OnClickListener, WidgetPicker.WidgetBindCallback {
    /**
     * Launcher component, assigned only after a non-null request is found; it supplies the theme,
     * launcher apps and widget host used below.
     */
    private lateinit var mainViewModel: LauncherComponent
    /**
     * Assigned in onCreate before any view is set up; when the request is null, onCreate finishes
     * and returns first, so the other methods can rely on it.
     */
    private lateinit var pinItemRequest: LauncherApps.PinItemRequest
    /**
     * Set only in onWidgetIdBound; the shortcut path never sets it, so only accepted widget
     * requests close the activity in onPause.
     */
    private var requestAccepted = false

    /**
     * Null until the positive button is pressed for a widget; the same bundle is handed to the
     * selection activity and later receives the bound widget id.
     */
    private var widgetOptions: Bundle? = null

    /**
     * Adds the hide-navigation layout flag to the extra system UI flags requested through
     * ImmersiveActivity.
     */
    override fun getExtraUiFlags(): Int {
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no request, the error is shown and the activity closes before either lateinit field
        // is assigned.
        val request = BinarySearchUtils.getPinItemRequest(intent)

        if (request == null) {
            showAndLogError(RuntimeException("Pin item request null"), this)
            finish()
            return
        }

        pinItemRequest = request
        mainViewModel = LauncherApplication.getLauncherComponent(this)

        // The theme must be set before setContentView so that the inflated views use it.
        setTheme(mainViewModel.wallpaperThemeManager.getDetailsThemeRes())

        // Unknown request types are reported and the activity closes before anything is inflated;
        // both layouts must contain every view id looked up below.
        val layoutRes = when (pinItemRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                R.layout.activity_add_item_shortcut
            }
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                R.layout.activity_add_item_widget
            }
            else -> {
                showAndLogError(SwitchCaseException(pinItemRequest.requestType), this)
                finish()
                return
            }
        }

        setContentView(layoutRes)

        val iconImageView: AppCompatImageView = findViewById(R.id.icon_image_view)
        val headerTextView: TextView = findViewById(R.id.header_text_view)
        val contentTextView: TextView = findViewById(R.id.content_text_view)
        val positiveButton: TextView = findViewById(R.id.button_positive)
        val negativeButton: TextView = findViewById(R.id.button_negative)

        positiveButton.setOnClickListener(this)
        negativeButton.setOnClickListener(this)

        headerTextView.text = getString(R.string.action_add_to_workspace)

        // Tapping the scrim dismisses the screen like the negative button; it fades in after a 300
        // ms delay.
        findViewById<View>(R.id.scrim).apply {
            setOnClickListener { finish() }
            fadeIn()
                .setStartDelay(300)
                .start()
        }

        // The else branch here cannot be reached for types the first when already rejected,
        // because that when returned early.
        when (pinItemRequest.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcutInfo = ShortcutItemInfo(
                    mainViewModel,
                    mainViewModel.customLauncherApps,
                    pinItemRequest.shortcutInfo!!
                )

                contentTextView.text = shortcutInfo.shortLabel

                // The label is set immediately, while the icon is fetched on the IO dispatcher and
                // applied back in the coroutine once it is ready.
                launch {
                    val icon = withContext(Dispatchers.IO) { shortcutInfo.getIcon(0) }
                    iconImageView.setImageDrawable(icon)
                }
            }
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                // The provider info is asserted non-null for widget requests; a null value throws
                // here.
                val widgetInfo = pinItemRequest.getAppWidgetProviderInfo(this)!!

                launch {
                    // Fallback chain for the preview: the request's preview RemoteViews rendered
                    // to a bitmap; then, if there are no RemoteViews or no bitmap, the provider's
                    // preview image; finally the provider icon. The label is loaded in the same
                    // block and returned as a pair.
                    val (drawable, label) = withContext(Dispatchers.IO) {
                        val previewDrawable = pinItemRequest
                            .let { BinarySearchUtils.getPreviewRemoteViews(it) }
                            ?.let {
                                val bitmap = BinarySearchUtils.createPreviewBitmap(
                                    this@AddItemActivity,
                                    it,
                                    widgetInfo,
                                    0
                                )
                                bitmap?.let { BitmapDrawableWrapper(bitmap) }
                            } ?: widgetInfo.loadPreviewImage(this@AddItemActivity, 0)

                        (previewDrawable ?: widgetInfo
                            .loadIcon(this@AddItemActivity, 0)) to widgetInfo.loadLabel(packageManager)
                    }

                    iconImageView.setImageDrawable(drawable)
                    contentTextView.text = label
                }
            }
            else -> throw SwitchCaseException(pinItemRequest.requestType)
        }
    }

    /**
     * Once a widget request has been accepted, leaving the foreground closes this screen;
     * otherwise it stays open for the user to return to.
     */
    override fun onPause() {
        super.onPause()

        if (requestAccepted) {
            finish()
        }
    }

    /**
     * Records the bound id in the options bundle, accepts the request with those options, then
     * reports the acceptance.
     */
    override fun onWidgetIdBound(appWidgetId: Int) {
        requestAccepted = true

        widgetOptions?.putInt(EXTRA_APPWIDGET_ID, appWidgetId)

        pinItemRequest.accept(widgetOptions)

        BinarySearchUtils.onPinRequestAccepted(this)
    }

    /**
     * When the request is no longer valid, reports it, closes the activity and returns false.
     */
    override fun validatePinRequest(): Boolean {
        if (!pinItemRequest.isValid) {
            showAndLogError(RuntimeException("Pin request invalid"), this)
            finish()
            return false
        }

        return true
    }

    /**
     * Results go to the widget host first so that its selection or binding flow can continue.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mainViewModel.widgetHost.handleActivityResult(this, requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // A null view is ignored, and any id other than the two buttons throws.
        v ?: return
        when (v.id) {
            R.id.button_positive -> when (pinItemRequest.requestType) {
                LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                    // Validity is checked right before accepting; an invalid request is reported
                    // and the activity closes.
                    if (pinItemRequest.isValid) {
                        pinItemRequest.accept()
                        BinarySearchUtils.onPinRequestAccepted(this)
                    } else {
                        showAndLogError(RuntimeException("Pin request invalid"), this)
                        finish()
                    }
                }
                LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                    // A fresh bundle on each click keeps an id bound during an earlier attempt
                    // from carrying over.
                    widgetOptions = Bundle()

                    mainViewModel
                        .widgetHost
                        .startSelectionActivity(
                            pinItemRequest.getAppWidgetProviderInfo(this)!!,
                            this,
                            false,
                            bindCallback = this,
                            options = widgetOptions
                        )
                }
                else -> throw SwitchCaseException(pinItemRequest.requestType)
            }
            R.id.button_negative -> finish()
            else -> throw SwitchCaseException(v.id)
        }
    }
}
