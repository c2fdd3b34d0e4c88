/*
 * Orders shortcut groups by the string each returns from getPackageName, which holds the app
 * item's label.
 */
package unnamed

import java.util.Comparator

class ShortcutGroupComparator :
    Comparator<ShortcutPreviewScreen.ShortcutGroup> {
    override fun compare(first: ShortcutPreviewScreen.ShortcutGroup, second: ShortcutPreviewScreen.ShortcutGroup): Int =
        compareValues(first.getPackageName(), second.getPackageName())
}
