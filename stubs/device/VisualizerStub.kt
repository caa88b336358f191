/*
 * Stand-in for the phone's audio visualizer hardware: Robolectric's Visualizer has no capture
 * size range or capture rate (native calls), so this shadow answers them as a device would.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package stubs.device

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class VisualizerStub : ShadowVisualizer() {
    companion object {
        /**
         * Fixed values; a device reports its hardware's.
         */
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate() = 20000
    }
}
