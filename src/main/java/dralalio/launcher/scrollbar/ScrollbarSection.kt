/*
 * Maps a normalized label to its scrollbar section; an empty label gets the controller's default
 * section.
 */
package dralalio.launcher.scrollbar

/**
 * The scrollbar section of an item, from its normalized label.
 */
object ScrollbarSection {
    fun getInitialLetter(normalizedLabel: String): SectionItem =
        if (normalizedLabel.isEmpty()) HomeScrollbarController.defaultSection else SectionItem.ofChar(normalizedLabel)
}
