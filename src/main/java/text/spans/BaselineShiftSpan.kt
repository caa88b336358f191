package text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import kotlin.math.ceil

/**
 * Vertically shifts the baseline of a text chunk without affecting the line's
 * height or spacing.
 *
 * The shift, given in a float [ascentScale], is relative to the font's ascent
 * calculated from its font metrics
 * ([Paint.getFontMetricsInt][android.graphics.Paint.getFontMetricsInt]).
 * The baseline is shifted **upwards** by the absolute amount of the text's
 * ascent times [ascentScale]. Example:
 *
 *  * ` 1.0` The baseline is shifted **upwards** by the absolute amount of the text's ascent.
 *  * ` 0.5` The baseline is shifted **upwards** by half the absolute amount of the text's ascent.
 *  * `-0.5` The baseline is shifted **downwards** by half the absolute amount of the text's ascent.
 *  * `-1.0` The baseline is shifted **downwards** by the absolute amount of the text's ascent.
 */
open class BaselineShiftSpan(private val ascentScale: Float) : MetricAffectingSpan() {
    /**
     * Both draw and measure apply the shift, so the measured layout matches what is drawn.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        // ascent() is negative, so a positive scale gives a negative, upward shift. ceil rounds
        // toward zero: -27 × 0.5 = -13.5 becomes -13. The shift is added to any shift set by
        // enclosing spans.
        textPaint.baselineShift += ceil(textPaint.ascent() * ascentScale).toInt()
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.baselineShift += ceil(textPaint.ascent() * ascentScale).toInt()
    }
}
