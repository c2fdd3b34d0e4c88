package dralalio.launcher.icon

/**
 * A titled group of an icon pack's icons, as listed in the pack's drawable.xml.
 */
class IconCategory(val title: String) {
    val icons: List<IconItem> get() = iconList
    private val iconList = ArrayList<IconItem>()

    fun addIcon(icon: IconItem) {
        iconList.add(icon)
    }
}
