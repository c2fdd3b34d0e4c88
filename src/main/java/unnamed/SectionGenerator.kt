/*
 * DefaultSectionGenerator transliterates the whole text; AlternativeSectionGenerator asks an
 * English ICU index first and transliterates only when the bucket label is not a single letter
 * from A to Z.
 */
package unnamed

import android.icu.text.AlphabeticIndex
import java.util.Locale

/**
 * Gives the Latin spelling of a label whose first letter is not Latin, so that its first letter
 * can name a scrollbar section.
 */
interface SectionGenerator {
    fun getSection(text: String): CharSequence
}

/**
 * Transliterates any script to ASCII Latin, e.g. "Я" to "YA". Gives "" when no transliterator is
 * available.
 */
class DefaultSectionGenerator : SectionGenerator {
    private val transliterator = TextTransliterator.create("Any-Latin; Latin-ASCII")

    override fun getSection(text: String): CharSequence =
        transliterator?.transliterate(text)?.uppercase(Locale.ROOT) ?: ""
}

/**
 * Uses ICU's alphabetic index with Latin labels: a label gets the Latin bucket it sorts into, or
 * an empty text when it sorts outside A to Z.
 */
class AlternativeSectionGenerator : SectionGenerator {
    private val index = AlphabeticIndex<Any>(Locale.ENGLISH).buildImmutableIndex()
    /**
     * Built on first use, so labels that land in a Latin bucket never create a transliterator.
     */
    private val fallback by lazy { DefaultSectionGenerator() }

    override fun getSection(text: String): CharSequence {
        val label = index.getBucket(index.getBucketIndex(text)).label
        // E.g. "apple" gets "A", while a Cyrillic label lands in a bucket whose label is no Latin
        // letter and goes to transliteration.
        return if (label.length == 1 && label[0] in 'A'..'Z') label else fallback.getSection(text)
    }
}
