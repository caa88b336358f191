package text.boundary

import java.text.BreakIterator
import java.util.Locale

/**
 * Word boundaries of [text] from the locale's word [BreakIterator], with the punctuation and
 * letter-or-digit tests TextBoundaries makes around them. Checks only look at [start] until [end].
 * Every position result is [BreakIterator.DONE] (-1) where no such boundary exists.
 */
class WordIterator(private val text: CharSequence, private val start: Int, private val end: Int, locale: Locale) {
    private val words: BreakIterator = BreakIterator.getWordInstance(locale)

    init {
        // BreakIterator needs a String, so the text is copied here. The range checks below still
        // read [text] itself.
        words.setText(text.toString())
    }

    /** The next boundary after [offset]. */
    fun nextBoundary(offset: Int): Int = words.following(offset)

    /** The last boundary before [offset]. */
    fun prevBoundary(offset: Int): Int = words.preceding(offset)

    /** Whether the character before [offset] is punctuation. */
    fun isAfterPunctuation(offset: Int): Boolean =
        offset in (start + 1)..end && isPunctuation(Character.codePointBefore(text, offset))

    /** Whether the character at [offset] is punctuation. */
    fun isOnPunctuation(offset: Int): Boolean =
        offset in start until end && isPunctuation(Character.codePointAt(text, offset))

    /** The end of the run of punctuation that [offset] is in. */
    fun getPunctuationEnd(offset: Int): Int {
        var result = offset
        // Walks forward until it is just after punctuation and not on it, or reaches DONE. E.g. in
        // "hi!! x" from 2 it yields 4. From an offset outside a run, it finds the end of the next
        // run.
        while (result != BreakIterator.DONE && (isOnPunctuation(result) || !isAfterPunctuation(result))) result = nextBoundary(result)
        return result
    }

    /** The start of the run of punctuation that [offset] is in. */
    fun getPunctuationBeginning(offset: Int): Int {
        var result = offset
        // Walks backward until it is on punctuation and not just after it, or reaches DONE. In
        // "hi!! x" from 4 it yields 2.
        while (result != BreakIterator.DONE && (!isOnPunctuation(result) || isAfterPunctuation(result))) result = prevBoundary(result)
        return result
    }

    /** The end of the word that [offset] is in or ends; between two words, the end of the second. */
    fun getNextWordEndOnTwoWordBoundary(offset: Int): Int = when {
        // Offset itself when a word ends here and no letter follows; otherwise the next boundary.
        // In "ab cd", 2 yields 2 and 1 yields 2.
        isAfterLetterOrDigit(offset) ->
            if (words.isBoundary(offset) && !isOnLetterOrDigit(offset)) offset else words.following(offset)
        isOnLetterOrDigit(offset) -> words.following(offset)
        else -> BreakIterator.DONE
    }

    /** The start of the word that [offset] is in or starts; between two words, the start of the first. */
    fun getPrevWordBeginningOnTwoWordsBoundary(offset: Int): Int = when {
        // Offset itself when a word starts here and no letter precedes; otherwise the previous
        // boundary. In "ab cd", 3 yields 3 and 4 yields 3.
        isOnLetterOrDigit(offset) ->
            if (words.isBoundary(offset) && !isAfterLetterOrDigit(offset)) offset else words.preceding(offset)
        isAfterLetterOrDigit(offset) -> words.preceding(offset)
        else -> BreakIterator.DONE
    }

    /**
     * "After" needs a character before offset, so it is valid for start+1..end. "On" needs one at
     * offset, so it is valid for start until end. Outside these ranges both are false.
     */
    private fun isAfterLetterOrDigit(offset: Int) =
        offset in (start + 1)..end && Character.isLetterOrDigit(Character.codePointBefore(text, offset))

    private fun isOnLetterOrDigit(offset: Int) =
        offset in start until end && Character.isLetterOrDigit(Character.codePointAt(text, offset))

    /**
     * getType returns Int while Character's category constants are Byte, so toByte is needed for
     * the match.
     */
    private fun isPunctuation(codePoint: Int) = when (Character.getType(codePoint).toByte()) {
        // Only these seven categories count. Symbols such as '$' or '+', spaces and letters do
        // not.
        Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
        Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
}
