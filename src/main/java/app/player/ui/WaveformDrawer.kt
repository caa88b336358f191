/*
 * Draws a player's waveform as connected white line segments centered in a box, scaling each
 * unsigned byte to a vertical offset within the canvas. draw fetches the bytes from
 * RootPlayerState and sizes a float buffer to four entries per byte. Inside a Compose Canvas it
 * fills segment endpoints, then draws one line for every four floats. The buffer and the rectangle
 * live in the instance, so every call on the same WaveformDrawer shares them.
 */
package app.player.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class WaveformDrawer {

    // Four floats per line segment: x0, y0, x1, y1.
    private var pointArray = floatArrayOf()
    /**
     * Rebuilt on every draw from the canvas size; only its width and height feed the segment math.
     */
    private var canvasRect = Rect(0.0f, 0.0f, 0.0f, 0.0f)

    @OptIn(ExperimentalUnsignedTypes::class)
    @Composable
    fun draw(player: RootPlayerState, boxScope: BoxScope) {

        // asUByteArray reads the same bytes as unsigned, so values run from 0 to 255 rather than
        // -128 to 127, and every y offset stays non-negative.
        val waveForm = player.getWaveform()?.asUByteArray()
        waveForm?.let { sourceBytes ->
            if (!sourceBytes.isEmpty()) {
                // Reallocates only when the byte count changes, so later draws with the same
                // length reuse the buffer.
                if (pointArray.size != sourceBytes.size * 4) {
                    pointArray = FloatArray(sourceBytes.size * 4)
                }
                androidx.compose.foundation.Canvas(
                    modifier = with(boxScope) {
                        Modifier
                            .padding(8.dp)
                            .aspectRatio(2.5f)
                            .align(Alignment.Center)
                    }
                ) {
                    if (pointArray.isEmpty().not()) {
                        canvasRect = canvasRect.copy(
                            top = -size.height / 2.0f,
                            bottom = size.height / 2.0f,
                            left = 0.0f,
                            right = size.width
                        )
                        val barHeight = canvasRect.height
                        val barWidth = canvasRect.width
                        for (i in 0 until sourceBytes.size - 1) {
                            // Example: 4 bytes on a 400-wide canvas give segment 1 an x range of
                            // 100 to 200, and a byte of 128 on a height of 200 maps to y = 128 *
                            // 200 / 256 = 100.
                            pointArray[i * 4] = i * barWidth / sourceBytes.size
                            pointArray[i * 4 + 1] =
                                sourceBytes[i].toInt() * barHeight / 256.0f
                            pointArray[i * 4 + 2] = (i + 1) * barWidth / sourceBytes.size
                            pointArray[i * 4 + 3] =
                                sourceBytes[i + 1].toInt() * barHeight / 256.0f
                        }
                        val lineCount = pointArray.size / 4
                        for (k in 0 until lineCount) {
                            drawLine(
                                color = Color.White,
                                start = Offset(pointArray[k * 4], pointArray[k * 4 + 1]),
                                end = Offset(pointArray[k * 4 + 2], pointArray[k * 4 + 3]),
                                strokeWidth = 3.5f
                            )
                        }
                    }
                }
            }
        }
    }
}
