package data.cache

import androidx.compose.runtime.staticCompositionLocalOf
import data.cache.a_2

/**
 * Static local defaulting to null, so readers outside any provider get null, not an empty set.
 */
val cachedSet = staticCompositionLocalOf<Set<a_2>?> { null }
