package text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets font feature settings for a text range. Please refer to [TextPaint.setFontFeatureSettings].
 */
class FontFeatureSpan(
    private val fontFeatureSettings: String
): MetricAffectingSpan() {

    /**
     * Applied to measuring too, so widths come from the same features that are drawn; replaces any
     * earlier settings.
     */
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }
}
