/*
 * Starts an activity from any context. FLAG_ACTIVITY_NEW_TASK is added when the context is not an
 * activity, because starting an activity from such a context without that flag throws.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object ActivityStarter {
    /** Starts [intent] with [options]; outside an activity it gets its own task. */
    fun startActivity(context: Context, intent: Intent, options: Bundle?) {
        // The flag is added to the caller's own intent object.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, options)
    }
}
