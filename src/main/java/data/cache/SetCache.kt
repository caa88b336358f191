/*
 * Static composition local for a set of CompositionData, null unless provided.
 */
package data.cache

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.tooling.CompositionData

val cachedSet = staticCompositionLocalOf<Set<CompositionData>?> { null }
