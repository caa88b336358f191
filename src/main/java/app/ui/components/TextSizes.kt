/*
 * Supplies typography and text sizes. DefaultTypography overrides only body1, setting it to 16sp
 * in the normal default font, so other styles keep Material's defaults. The size getters read
 * integer resources and treat them as sp, so they must run during composition.
 */
package app.ui.components

import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.integerResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.mellaren.musicplayer.R

private val DefaultTypography = Typography(
    body1 = TextStyle(fontSize = 16.sp,
        fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
)

/**
 * A resource value of 14 would give 14.sp. Changing the resource resizes every caller, such as the
 * dropdown labels in MenuItems.
 */
@Composable
fun getMediumTextSize(): TextUnit = integerResource(R.integer.medium_text).sp

/**
 * Like getMediumTextSize, returns a text size in sp read from a resource.
 */
@Composable
fun getReadableTextSize(): TextUnit = integerResource(R.integer.readable_text).sp

@Composable
fun getSmallTextSize(): TextUnit = integerResource(R.integer.small_text).sp

fun getDefaultTypography(): Typography = DefaultTypography
