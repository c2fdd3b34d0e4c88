/*
 * Starts assistant and voice activities of one search app package. Each method builds its own
 * intent and turns launch failures into an error report instead of a crash. A missing activity or
 * a rejected argument is reported without the exception, and any other exception is passed to
 * ErrorLogger along with the report. The specific catches sit before the general one so that they
 * take precedence.
 */
package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import unnamed.ActivityStarter
import unnamed.ErrorLogger

object AssistLauncher {

    /**
     * Launches an explicit main/launcher component. NEW_TASK is needed because the context need
     * not be an activity, and RESET_TASK_IF_NEEDED lets the system reset an existing task of that
     * app when it is brought forward.
     */
    fun launchGoogleNow(context: Context) {
        val googleNowComponent = ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.googlequicksearchbox.SearchActivity")
        try {
            ActivityStarter.startActivity(context, Intent(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(googleNowComponent), null
            )
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showError(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showError(context)
        } catch (e: Exception) {
            ErrorLogger.showError(context, e)
        }
    }

    /**
     * Uses a custom action limited to the package and calls context.startActivity directly so that
     * the launch options from FeatureFlags apply. CLEAR_TASK together with NEW_TASK replaces any
     * existing task of that app.
     */
    @SuppressLint("WrongConstant")
    fun launchAssistVoice(context: Context) {
        try {
            context.startActivity(Intent("com.google.android.googlequicksearchbox.TEXT_ASSIST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .setPackage("com.google.android.googlequicksearchbox"), FeatureFlags.getLaunchOptions(context)
            )
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showError(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showError(context)
        } catch (e: Exception) {
            ErrorLogger.showError(context, e)
        }
    }

    /**
     * Sends the platform voice-command action, limited by setPackage to the same app so that no
     * other voice handler can be chosen.
     */
    fun launchVoiceCommand(context: Context) {
        try {
            ActivityStarter.startActivity(context, Intent(Intent.ACTION_VOICE_COMMAND)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .setPackage("com.google.android.googlequicksearchbox"), null
            )
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.showError(context)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.showError(context)
        } catch (e: Exception) {
            ErrorLogger.showError(context, e)
        }
    }
}
