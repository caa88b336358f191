package text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets the letter spacing from an absolute amount, converted to ems by dividing it by the
 * paint's text size times its horizontal text scale. Nothing is set when that size is zero.
 *
 * @property[relativeSpacing] The absolute spacing to convert.
 */
class RelativeLetterSpacingSpan(private val relativeSpacing: Float) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) = applyRelativeSpacing(textPaint)
    override fun updateMeasureState(textPaint: TextPaint) = applyRelativeSpacing(textPaint)

    private fun applyRelativeSpacing(paint: TextPaint) {
        val scaledSize = paint.textSize * paint.textScaleX
        // Avoids dividing by zero; the paint keeps whatever letter spacing it already had.
        if (scaledSize == 0f) return
        // Spacing 2, text size 20 and scale 1.0 give 2 / 20 = 0.1 em.
        paint.letterSpacing = relativeSpacing / scaledSize
    }
}
