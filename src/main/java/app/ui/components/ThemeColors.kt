/*
 * Holds the app's fixed palette and its theme-dependent color helpers. The plain getters expose
 * the private constants to the schemes in ScreenScaffold. The Colors extensions pick a shade from
 * the isLight flag of whichever Colors they are called on. Most of these are ARGB literals with a
 * reduced alpha byte, so they blend with whatever lies beneath them.
 */
package app.ui.components

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Colors
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AccentColor = Color(0xFF00AEEF)

private val SurfaceColor = Color(0xFF008CBF)

private val HighlightColor = Color(0xFFF57C00)

private val DarkGrey = Color(0xFF444444)

private val MediumGrey = Color(0xFF888888)

/**
 * In light schemes this returns the accent blue, and in dark schemes a fixed dark grey.
 */
@Composable
fun Colors.resolveAccent(): Color =
    if (isLight) AccentColor else Color(0xFF383838)

fun getSurfaceColor(): Color = SurfaceColor

fun getHighlightColor(): Color = HighlightColor

fun getAccentColor(): Color = AccentColor

/**
 * Returns opaque white or dark grey. menuItemColors uses it for both the enabled and disabled
 * backgrounds, so disabling a button fades only its content.
 */
@Composable
fun Colors.resolveTint(): Color =
    Color(if (isLight) 0xFFFFFFFF else 0xFF292929)

@Composable
fun Colors.resolveDividerColor(): Color =
    Color(0x50888888)

@Composable
fun Colors.resolveBorderColor(): Color =
    Color(if (isLight) 0x30444444 else 0x30D3D3D3)

/**
 * Button colors built from the app palette
 */
@Composable
fun menuItemColors(): ButtonColors =
    ButtonDefaults.buttonColors(
        backgroundColor = MaterialTheme.colors.resolveTint(),
        contentColor = MaterialTheme.colors.primary,
        disabledBackgroundColor = MaterialTheme.colors.resolveTint(),
        disabledContentColor = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
    )

@Composable
fun Colors.resolveSubtleText(): Color =
    Color(if (isLight) 0x80444444 else 0x80D3D3D3)

@Composable
fun Colors.resolveHintText(): Color =
    Color(if (isLight) 0x89000000 else 0x89FFFFFF)

/**
 * The 0x30 alpha byte is 48 of 255, about 19% opacity over the black or white base.
 */
@Composable
fun Colors.resolveOutline(): Color =
    Color(if (isLight) 0x30000000 else 0x30FFFFFF)

/**
 * The color to use to indicate something being disabled
 */
@Composable
fun Colors.resolveDisabledColor(): Color =
    Color(0x50FFFFFF)
