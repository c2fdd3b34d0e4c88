/*
 * Checks shortcut intent extras and user ids before they are used.
 */
package dralalio.launcher.util

import android.content.Intent
import android.os.UserHandle

object ValidationUtils {
    /** An extra that is absent, or of the expected type. */
    fun isExtraTypeValid(intent: Intent, key: String, type: Class<*>): Boolean {
        // A missing extra, or no extras at all, passes.
        val value = intent.extras?.get(key) ?: return true
        return type.isInstance(value)
    }

    /** Rejects a shortcut's user that is not a valid user handle. */
    fun checkUserId(userId: Any?) {
        // Example: 5, any UserHandle and any Long pass, while -1 or a String throws
        // IllegalArgumentException.
        require(userId != null && (userId !is Int || userId >= 0) && (userId is Int || userId is UserHandle || userId is Long)) {
            "Invalid user id: $userId"
        }
    }
}
