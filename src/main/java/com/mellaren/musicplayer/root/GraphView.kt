/*
 * Draws a waveform line: setData turns a byte buffer into segment endpoints scaled to the view's
 * current size and requests a redraw, and onDraw paints the stored points.
 */
package com.mellaren.musicplayer.root

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

internal class GraphView(internal var context: Context, attr: AttributeSet) : View(context, attr) {

    private var points: FloatArray = floatArrayOf()
    private val clipRect = Rect()
    private val paint = Paint().apply {
        strokeWidth = 3.5f
        isAntiAlias = true
        color = Color.WHITE  // change the raw wave drawing color here
    }

    // Converts the unsigned waveform samples into line segments spanning the view.
    internal fun setData(bytes: ByteArray?) {
        val data = bytes?.asUByteArray()
        if (data == null || data.isEmpty()) return
        // Four floats per segment; the array is reallocated only when the sample count changes.
        if (points.size != data.size * 4) {
            points = FloatArray(data.size * 4)
        }
        // Uses the current view size, which is zero before layout.
        clipRect.set(0, -height / 2, width, height / 2)
        val h = clipRect.height().toFloat()
        val w = clipRect.width().toFloat()
        for (i in 0 until data.size - 1) {
            points[i * 4] = i * w / data.size
            // Samples 0..255 scale to 0..h; with h = 400, sample 128 gives y = 200, the middle.
            points[i * 4 + 1] = (data[i].toInt() * h) / 256f
            points[i * 4 + 2] = (i + 1) * w / data.size
            points[i * 4 + 3] = (data[i + 1].toInt() * h) / 256f
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Flip vertically so the waveform is drawn bottom-up.
        canvas.scale(1f, -1f, width.toFloat() / 2, height.toFloat() / 2)
        // Nothing is drawn until setData has received a non-empty buffer.
        if (points.isNotEmpty()) {
            canvas.drawLines(points, paint)
        }
    }
}
