/*
 * Defines the Material shape set, with small and medium corners rounded to 4dp and large corners
 * square, for ThemedScaffold.
 */
package app.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Shapes
import androidx.compose.ui.unit.dp

private val DefaultShape = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(0.dp)
)

fun getDefaultShape(): Shapes = DefaultShape
