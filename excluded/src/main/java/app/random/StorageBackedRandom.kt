/*
 * Supplies PlatformRandom with the Random that ImplStorage returns on each access.
 */
package app.random

import java.util.Random

class StorageBackedRandom : PlatformRandom() {
    private val implStorage = ImplStorage()

    override val random: Random
        get() = implStorage.get()
}
