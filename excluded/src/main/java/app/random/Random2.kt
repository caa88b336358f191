package app.random

import java.io.Serializable

abstract class Random2 {
    abstract fun nextInt(): Int

    /** Default instance; delegates to the platform-provided random. */
    companion object Default : Random2(), Serializable {
        /**
         * Resolved once, when the companion object is first initialized.
         */
        private val defaultRandom: Random2 = la.b_2.a.b()

        override fun nextInt(): Int = defaultRandom.nextInt()
    }
}
