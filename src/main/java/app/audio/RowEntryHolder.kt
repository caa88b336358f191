/*
 * Wraps one optional RowEntry, which is null when none is given.
 */
package app.audio

class RowEntryHolder constructor(val entry: RowEntry? = null)
