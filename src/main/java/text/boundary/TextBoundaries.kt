/*
 * Finds word and punctuation boundaries around an offset using one WordIterator over the whole
 * text.
 */
package text.boundary

import java.util.Locale

class TextBoundaries(locale: Locale, text: CharSequence) {
    private val iterator: WordIterator = WordIterator(text, 0, text.length, locale)

    /**
     * Chooses the punctuation end when the next boundary follows punctuation, else the next word
     * end; a -1 result returns x unchanged.
     */
    fun following(x: Int): Int {
        val start = iterator.nextBoundary(x)
        val result = if (iterator.isAfterPunctuation(start)) iterator.getPunctuationEnd(x) else iterator.getNextWordEndOnTwoWordBoundary(x)
        return if (result != -1) result else x
    }

    /**
     * Mirrors following: punctuation beginning when on punctuation, else the previous word
     * beginning, with -1 mapped to x.
     */
    fun preceding(x: Int): Int {
        val end = iterator.prevBoundary(x)
        val result = if (iterator.isOnPunctuation(end)) iterator.getPunctuationBeginning(x) else iterator.getPrevWordBeginningOnTwoWordsBoundary(x)
        return if (result != -1) result else x
    }
}
