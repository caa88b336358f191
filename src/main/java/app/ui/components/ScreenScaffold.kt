/*
 * Wraps screen content in the app's Material theme. ThemedScaffold picks DarkScheme or LightScheme
 * from an integer mode and hands it to MaterialTheme together with the typography from TextSizes
 * and the shapes from ShapeDefaults. It then draws the content on a Surface. The two palettes
 * share primary, the variants and secondary from ThemeColors. They differ in background, surface,
 * error and every on-color except onPrimary.
 */
package app.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The dark color palette for the app
 */
private val DarkScheme: Colors = darkColors(
    primary = getAccentColor(),
    primaryVariant = getSurfaceColor(),
    secondary = getHighlightColor(),
    secondaryVariant = getHighlightColor(),
    background = Color(0xFF121212),
    surface = Color(0xFF121212),
    error = Color(0xFFCF6679),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color.White,
    onSurface = Color.White,
    onError = Color.Black
)

/**
 * The light color palette for the app
 */
private val LightScheme: Colors = lightColors(
    primary = getAccentColor(),
    primaryVariant = getSurfaceColor(),
    secondary = getHighlightColor(),
    secondaryVariant = getHighlightColor(),
    background = Color.White,
    surface = Color.White,
    error = Color(0xFFB00020),
    onPrimary = Color.White,
    onSecondary = Color.Black,
    onBackground = Color.Black,
    onSurface = Color.Black,
    onError = Color.White
)

@Composable
fun ThemedScaffold(themeMode: Int, screenContent: @Composable () -> Unit) {
    // 0 = light, 1 = dark, anything else follows the system setting
    val isDark = when(themeMode) {
        0 -> false
        1 -> true
        else -> isSystemInDarkTheme()
    }
    // Both schemes are top-level vals built once when the file loads, which is why ThemeColors
    // exposes plain, non-composable getters for their colors.
    val scheme = if (isDark) DarkScheme else LightScheme
    MaterialTheme(colors = scheme,
        typography = getDefaultTypography(), shapes = getDefaultShape()) {
        // Surface reads MaterialTheme.colors inside the MaterialTheme block, so it gets the chosen
        // scheme's surface, 0xFF121212 for dark or white for light. Its default content color
        // becomes the matching onSurface.
        Surface(
            color = MaterialTheme.colors.surface
        ) {
            screenContent()
        }
    }
}
