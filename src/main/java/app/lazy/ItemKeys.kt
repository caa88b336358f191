/*
 * Uses an item's index directly as its key and compares keys as plain integers.
 */
package app.lazy

object ItemKeys {
    fun keyOf(index: Int): Int = index

    fun areKeysEqual(a: Int, b: Int): Boolean = a == b
}
