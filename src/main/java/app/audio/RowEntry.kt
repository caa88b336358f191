package app.audio

data class RowEntry(
		val itemType: Int,
		val name: String,
		val uriString: String,
		val seek: Int = 0,
		val selected: Boolean = false,
		val path: String? = null,
		val param: Int = 0,
		val read: Boolean = false,
		val write: Boolean = false,
		val execute: Boolean = false
) : Comparable<RowEntry> {

	/** The names the list screens build rows with; the flag marks a track row that can be selected. */
	constructor(rowType: Int, rowTitle: String, rowUri: String, selected: Boolean = false) : this(itemType = rowType, name = rowTitle, uriString = rowUri, selected = selected)
	constructor(primaryName: String, itemType: Int, uriString: String, selected: Boolean) : this(itemType = itemType, name = primaryName, uriString = uriString, selected = selected)

	/**
	 * Entries sort by item type first, then by name ignoring case. Other fields never affect the
	 * order.
	 */
	override fun compareTo(other: RowEntry): Int {
		var result = itemType.compareTo(other.itemType)
		if (result != 0) return result
		result = name.compareTo(other.name, true)
		return result
	}
}
