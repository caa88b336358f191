package text.spans

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.ceil

/**
 * Rescales ascent and descent so that the line is exactly [lineHeight] pixels tall,
 * keeping their proportion.
 */
class FixedLineHeightSpan(private val lineHeight: Int) : LineHeightSpan {

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        top: Int,
        bottom: Int,
        fontMetricsInt: Paint.FontMetricsInt
    ) {
        val originalHeight = (fontMetricsInt.descent - fontMetricsInt.ascent)
        // Zero or inverted metrics give no ratio to scale by, so they are left unchanged.
        if (originalHeight <= 0) {
            return
        }
        val ratio = lineHeight.toDouble() / originalHeight
        fontMetricsInt.descent = ceil(fontMetricsInt.descent * ratio).toInt()
        // Taking ascent from the rounded descent keeps the height exact: ascent -20, descent 5,
        // height 30 give descent 6 and ascent -24.
        fontMetricsInt.ascent = fontMetricsInt.descent - lineHeight
    }
}
