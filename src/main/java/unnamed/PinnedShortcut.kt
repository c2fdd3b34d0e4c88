/*
 * Read-only contract for one app shortcut. It covers identity (id, package, user serial), state
 * flags, short and long labels, launch intents, target activity, rank and an icon fetched at a
 * given density.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * A shortcut an app publishes (dynamic, pinned or declared in its manifest), keyed by package,
 * id and user serial.
 */
interface PinnedShortcut {
    val shortcutId: String
    val packageName: String
    val userId: Long
    val timestamp: Long
    val isPinned: Boolean
    val isDynamic: Boolean
    val isDeclaredInManifest: Boolean
    val isImmutable: Boolean
    val categories: Set<String>
    val shortLabel: CharSequence?
    val longLabel: CharSequence?
    val intents: Array<Intent>
    val activity: ComponentName?
    fun isEnabled(): Boolean
    fun getRank(): Int
    fun getDisabledMessage(): CharSequence?
    fun getIcon(density: Int): Drawable?
}
