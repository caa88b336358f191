/*
 * Immutable pair of current and total strings, set once in init.
 */
package app.player.ui

class ProgressInfo (current: String = "", total: String = "") {

    val current: String
    val total: String

    init {
        this.current = current
        this.total = total
    }
}
