/*
 * Holds only a pinned shortcut's sequence, id, user, package, timestamp and flags. Every other
 * PinnedShortcut member throws UnsupportedOperationException, so callers may read only these
 * fields and isPinned.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutInfoImpl(

    val sequence: Int,
    override val shortcutId: String,
    override val userId: Long,
    override val packageName: String,
    override val timestamp: Long,
    private val flags: Int
) : PinnedShortcut {
    override val isDynamic: Boolean
        get() = throw UnsupportedOperationException()
    override val categories: Set<String>
        get() = throw UnsupportedOperationException()
    /**
     * True when the bit with value 2 is set in flags: flags 6 gives 6 and 2 = 2, so true, while
     * flags 5 gives 0, so false.
     */
    override val isPinned: Boolean
        get() = flags and 2 == 2
    override val isDeclaredInManifest: Boolean
        get() = throw UnsupportedOperationException()
    override val isImmutable: Boolean
        get() = throw UnsupportedOperationException()
    override val shortLabel: CharSequence?
        get() = throw UnsupportedOperationException()
    override val longLabel: CharSequence?
        get() = throw UnsupportedOperationException()
    override val intents: Array<Intent>
        get() = throw UnsupportedOperationException()
    override fun isEnabled(): Boolean = throw UnsupportedOperationException()
    override fun getRank(): Int = throw UnsupportedOperationException()
    override fun getDisabledMessage(): CharSequence = throw UnsupportedOperationException()
    override val activity: ComponentName
        get() = throw UnsupportedOperationException()

    override fun getIcon(iconDpi: Int): Drawable? = throw UnsupportedOperationException()

}
