/*
 * Measures one lazy-list item per call. It looks up the item's key, subcomposes that index's
 * content under the key, and measures every resulting measurable. It then passes the index, key
 * and placeables to the item factory. The constraints are built once at construction and shared by
 * every measureItem call.
 */
package app.lazy

import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

internal class LazyMeasuredItemProvider(
    constraintsInput: Constraints,
    isVertical: Boolean,
    private val itemScope: SubcomposeMeasureScope,
    private val itemProvider: LazyItemProvider,
    private val keyProvider: Cancellation,
    private val itemFactory: LazyItemFactory
) {
    val constraints: Constraints
    /**
     * For example, a vertical list with an incoming maxWidth of 400 gives maxWidth 400 and
     * maxHeight Infinity, with both minimums at 0.
     */
    init {
        // The main axis is left unbounded; the cross axis keeps the incoming maximum.
        constraints = Constraints(
            maxWidth = if (isVertical) constraintsInput.maxWidth else Constraints.Infinity,
            maxHeight = if (!isVertical) constraintsInput.maxHeight else Constraints.Infinity
        )
    }
    fun measureItem(index: Int): LazyMeasuredItem {
        val key = itemProvider.getKey(index)
        // Using the item key as the slot id lets an item keep its composition when its index
        // moves.
        val measurables = itemScope.subcompose(
            key,
            keyProvider.contentFor(index, key)
        )
        // Each placeable stays at the same position as its measurable.
        val placeables = Array(measurables.size) { i ->
            measurables[i].measure(constraints)
        }
        return itemFactory.createItem(index, key, placeables)
    }
}
