package text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Adds [skew] to the paint's horizontal text skew.
 * A [skew] value of `0` leaves the skew unchanged.
 */
open class SkewXSpan(private val skew: Float): MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) {
        // Adding instead of assigning lets nested spans combine: 0.1 inside -0.25 gives -0.15.
        textPaint.textSkewX = skew + textPaint.textSkewX
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.textSkewX = skew + textPaint.textSkewX
    }
}
