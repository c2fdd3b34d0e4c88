/*
 * Maps a label to its grouping section, such as a letter or "#". toSectionName uppercases the text
 * and returns it as is when isUpperCaseAscii holds for every char. Otherwise it applies NFKD,
 * strips combining marks, whitespace and plus signs, and asks resolveSection for the leading
 * section. resolveSection takes one of two paths fixed at construction: the NFKC form of the text,
 * or the stripped text passed to a lazily built SectionGenerator. The result is the stripped text,
 * prefixed with the section when their first code points differ.
 */
package unnamed

import dralalio.launcher.core.LauncherModel
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.codePointToString
import dralalio.launcher.util.isUpperCaseAscii
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

class SectionNameGenerator {
    constructor(level0: LauncherModel) {
        // The grouping setting is read once here, so later changes to it do not affect this
        // instance.
        useComplexSections = level0.similarLetterGrouping.isGroupSimilarLetters
    }

    fun toSectionName(sectionName: CharSequence?, withSpecialChar: Boolean = true): String {
        if (sectionName == null || sectionName.length == 0) {
            return "#"
        }
        val str = sectionName.toString().uppercase(Locale.ROOT)
        if (str.asSequence().all { it.isUpperCaseAscii }) {
            return str
        }
        // The pattern removes combining marks, whitespace and plus signs, so "É" becomes "E" after
        // NFKD.
        val replaceAll = diacriticsPattern.matcher(Normalizer.normalize(str, Normalizer.Form.NFKD)).replaceAll("")
        if (replaceAll.isEmpty()) {
            return "#"
        }
        if (!withSpecialChar) {
            return replaceAll
        }
        val section = resolveSection(replaceAll, str)
        if (section.isEmpty()) {
            // An empty section falls back to a "#" prefix on the stripped text.
            return "#$replaceAll"
        }
        // A section whose first code point differs from the text's, such as "#", is prepended;
        // otherwise the text already starts with it.
        if (section.codePointAt(0) != replaceAll.codePointAt(0)) {
            return section + replaceAll;
        }
        return replaceAll
    }

    private fun resolveSection(normalizedStr: String, originalStr: CharSequence?): String {
        // On this path originalStr is the uppercased text. NFKC keeps composed letters, so the
        // section can be a code point that NFKD stripping would have changed.
        if (!useComplexSections) {
            // complex sections disabled: derive the section from the NFKC form of the original text
            val str = diacriticsPattern.matcher(Normalizer.normalize(originalStr, Normalizer.Form.NFKC)).replaceAll(
                "")
            getFirstCharSection(str)?.let {
                return it
            }
            if (str.isEmpty()) {
                return "#"
            } else {
                val strCode = str.codePointAt(0)
                // The NFKC first code point is used as the section only when it differs from the
                // NFKD-stripped one.
                if (strCode != normalizedStr.codePointAt(0)) {
                    return str.codePointToString(0)
                } else {
                    return "#"
                }
            }
        }
        getFirstCharSection(normalizedStr)?.let {
            return it
        }
        // Only the complex path consults the generator, and "#" is used when its result yields no
        // section.
        return getFirstCharSection(complexSectionGenerator.getSection(normalizedStr)) ?: "#"
    }

    private fun getFirstCharSection(sectionName: CharSequence): String? {
        // Empty input gives "#" rather than null, so callers stop here.
        if (sectionName.length == 0) {
            return "#"
        }
        // A high surrogate with a following char yields null, so callers fall through to their
        // other rules; a lone high surrogate is checked like any char.
        if (sectionName.get(0).isHighSurrogate() && sectionName.length > 1) {
            // surrogate pairs get no section here
            return null
        }
        val char = sectionName.first()
        if (char.isUpperCaseAscii) {
            return char.toString()
        }
        if (char.isDigit()) {
            return "#"
        }
        return null
    }

    companion object {
        private val diacriticsPattern = Pattern.compile("[\\p{InCombiningDiacriticalMarks}+\\s+]")
    }

    private val useComplexSections: Boolean

    /**
     * Built on first use, which happens only on the complex path; the feature flag is read at that
     * moment.
     */
    private val complexSectionGenerator: SectionGenerator by lazy {
        if (FeatureFlags.useAlternativeSectionGenerator) AlternativeSectionGenerator() else DefaultSectionGenerator()
    }
}
