/*
 * Supplies two empty composable lambdas for primary and secondary content.
 */
package app.drive

import androidx.compose.runtime.Composable

internal object MainComposables {
    val primaryContent: @Composable () -> Unit = {}
    val secondaryContent: @Composable () -> Unit = {}
}
