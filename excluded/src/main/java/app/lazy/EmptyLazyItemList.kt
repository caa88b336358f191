package app.lazy

/**
 * A [LazyItemList] with no items.
 */
internal object EmptyLazyItemList : LazyItemList {
    /**
     * Fixed values: count stays 0 and items stays empty.
     */
    override val count: Int = 0
    override val items: List<LazyItem> = emptyList()
}
