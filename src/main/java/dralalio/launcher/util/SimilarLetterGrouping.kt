/*
 * Reads the similar-letter grouping preference once, at construction; it is true when unset.
 */
package dralalio.launcher.util

import dralalio.launcher.core.LauncherComponent

class SimilarLetterGrouping(config: LauncherComponent.LaunchConfig) {
    val isGroupSimilarLetters = config.sharedPreferences.getBoolean("dralalio.launcher.key.GROUP_SIMILAR_LETTERS", true)
}
