/*
 * Collects stateless helpers: insertion points for binary searches, thread assertions, and
 * launching of activities, URLs and PendingIntents. It also has package lookups that fall back to
 * 0, pin request handling, widget preview rendering and a retry loop. None of them keeps state
 * between calls.
 */
package dralalio.launcher.util

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import dralalio.launcher.core.LauncherComponent

/** Small helpers around lists, packages, intents and pin requests. */
object BinarySearchUtils {

    /** The index that [java.util.Collections.binarySearch]'s result stands for: found or to insert at. */
    fun insertionPoint(searchResult: Int): Int = if (searchResult < 0) -(searchResult + 1) else searchResult

    /**
     * Same result as insertionPoint: a search result of -3 means the key is absent and belongs at
     * index 2, while 4 stays 4.
     */
    fun getInsertionPoint(searchResult: Int): Int = insertionPoint(searchResult)

    /**
     * Skips synchronization, so it suits values read from a single thread only.
     */
    fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

    fun assertMainThread() {
        // check throws IllegalStateException with this message when the current looper is not the
        // main one; a thread without a looper fails too.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread" }
    }

    fun assertNotMainThread() {
        // A thread without a looper passes, since null differs from the main looper.
        check(Looper.myLooper() != Looper.getMainLooper()) { "On the main thread" }
    }

    fun startActivity(context: Context, intent: Intent, sourceBounds: Rect? = null) {
        if (sourceBounds != null) intent.sourceBounds = sourceBounds
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; the flag is
        // added to the caller's intent in place.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openUrl(context: Context, url: String, view: View?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK is always added here, since context may be any Context; the
        // launch options come from FeatureFlags for view.
        context.startActivity(intent, FeatureFlags.makeLaunchOptions(view))
    }

    fun openInBrowser(context: Context, url: String, anchorView: View?) = openUrl(context, url, anchorView)

    /** Sends [pendingIntent] with the launch animation of [view]; false when absent or cancelled. */
    fun sendPendingIntent(context: Context, pendingIntent: PendingIntent?, fillIn: Intent?, view: View?): Boolean {
        pendingIntent ?: return false
        return try {
            // Request code 0, with no finish callback, handler or permission; a cancelled intent
            // returns false instead of throwing.
            pendingIntent.send(context, 0, fillIn, null, null, null, FeatureFlags.makeLaunchOptions(view))
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    fun tintBackground(color: Int, view: View) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun getUpdateTime(packageManager: PackageManager, packageName: String): Long = try {
        packageManager.getPackageInfo(packageName, 0).lastUpdateTime
    } catch (e: PackageManager.NameNotFoundException) {
        // Unknown packages report 0 for both the update time and the version below.
        0L
    }

    fun getPackageVersion(packageManager: PackageManager, packageName: String): Long = try {
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    } catch (e: PackageManager.NameNotFoundException) {
        0L
    }

    /** A legacy shortcut intent that can be started: it names an action or a component. */
    fun isValidShortcut(intent: Intent?): Boolean =
            intent != null && (intent.action != null || intent.component != null)

    /** Opens the system's choice of home app. */
    fun requestDefaultLauncher(mainViewModel: LauncherComponent) {
        startActivity(mainViewModel.context, Intent(Settings.ACTION_HOME_SETTINGS))
    }

    fun getPinItemRequest(intent: Intent?): LauncherApps.PinItemRequest? {
        // PinItemRequest exists only from Android O, so older versions and a null intent give
        // null.
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST)
    }

    fun getPreviewRemoteViews(request: LauncherApps.PinItemRequest): RemoteViews? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return request.extras?.getParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW)
    }

    /** Renders [views] at the widget's minimum size; null when they cannot be inflated. */
    fun createPreviewBitmap(context: Context, views: RemoteViews, info: AppWidgetProviderInfo, flags: Int): Bitmap? {
        return try {
            val view = views.apply(context, FrameLayout(context))
            // Clamped to 1 because a bitmap cannot have zero width or height; a widget with
            // minWidth 0 renders 1 pixel wide.
            val width = Math.max(1, info.minWidth)
            val height = Math.max(1, info.minHeight)
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            bitmap
        } catch (e: RuntimeException) {
            null
        }
    }

    /** The request was accepted: the dialog that asked for it closes. */
    fun onPinRequestAccepted(activity: Activity) {
        activity.finish()
    }

    /** Runs [block] up to [times] times while it throws an exception that [shouldRetry] accepts. */
    inline fun <T> retry(times: Int, shouldRetry: (Exception) -> Boolean, block: () -> T): T {
        // With times 3, failed attempts 1 and 2 are retried if shouldRetry accepts them, and a
        // failure on attempt 3 is rethrown; with times 1 or less, block runs once.
        var attempt = 1
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                // A rejected exception is rethrown at once, whatever the attempt number.
                if (attempt >= times || !shouldRetry(e)) throw e
            }
            attempt++
        }
    }
}
