package text.spans

import android.text.TextPaint
import android.text.style.CharacterStyle

/**
 * Sets whether text is underlined and struck through.
 */
class UnderlineStrikeSpan(
    private val underlined: Boolean,
    private val struckThrough: Boolean
): CharacterStyle() {

    /**
     * Both flags are assigned, so false clears a decoration set by an enclosing span.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isUnderlineText = underlined
        textPaint.isStrikeThruText = struckThrough
    }
}
