package dralalio.launcher.icon

/**
 * Wrapper class for an icon pack entry.
 *
 * @property packageName the main package name of this icon pack
 * @property label the icon pack's label
 */
class IconPackEntry(val packageName: String, val label: String)
