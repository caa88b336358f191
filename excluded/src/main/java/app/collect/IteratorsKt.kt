/*
 * Adapts h_2 to Kotlin's Iterator by walking indices from zero while below r(), passing each index
 * to s.
 */
package app.collect

import app.collect.h_2

fun <T> h_2<T>.iterator(): Iterator<T> {
    return object : Iterator<T> {
        private var index = 0
        override fun hasNext() = index < r()
        override fun next() = s(index++)
    }
}
