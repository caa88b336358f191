package text.boundary

import java.util.Locale
import text.boundary.b_2

class TextBoundaries(locale: Locale, text: CharSequence) {
    private val iterator: b_2 = b_2(text, 0, text.length, locale)

    /**
     * Falls back to x itself when the iterator reports -1, so callers never receive -1.
     */
    fun following(x: Int): Int {
        val start = iterator.n(x)
        val result = if (iterator.i(start)) iterator.g(x) else iterator.d(x)
        return if (result != -1) result else x
    }

    /**
     * Mirror of following: the result is x when no earlier boundary exists, never -1.
     */
    fun preceding(x: Int): Int {
        val end = iterator.o(x)
        val result = if (iterator.k(end)) iterator.f(x) else iterator.e(x)
        return if (result != -1) result else x
    }
}
