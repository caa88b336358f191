package text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets horizontal letter spacing values (tracking) to a particular text chunk.
 *
 * @param spacing The float value to use for letter spacing.
 * @see [TextPaint.setLetterSpacing]
 */
class LetterSpacingSpan(
    private val spacing: Float
): MetricAffectingSpan() {

    /**
     * The value is in ems and overwrites any enclosing span's spacing; measuring uses it too.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.letterSpacing = spacing
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.letterSpacing = spacing
    }
}
