/*
 * Holds one top-level radial gradient brush that blends two fixed colors, the first at the centre.
 */
package app.player.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val rootBrush: Brush =
    Brush.radialGradient(
        colors = listOf(
            Color(0xFF00BCD4),
            Color(0xFF00838F),
        ),
    )
