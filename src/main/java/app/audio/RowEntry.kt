package app.audio

data class RowEntry(
		val item_type: Int,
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

	/**
	 * Entries sort by item type first, then by name ignoring case. Other fields never affect the
	 * order.
	 */
	override fun compareTo(other: RowEntry): Int {
		var result = item_type.compareTo(other.item_type)
		if (result != 0) return result
		result = name.compareTo(other.name, true)
		return result
	}
}
