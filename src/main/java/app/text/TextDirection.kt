/*
 * Maps direction codes 0 to 5 to platform text direction heuristics; any other code, such as 6 or
 * -1, gets FIRSTSTRONG_LTR, the same as 2.
 */
package app.text

import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics

fun toDirectionHeuristic(direction: Int): TextDirectionHeuristic = when (direction) {
        0 -> TextDirectionHeuristics.LTR
        1 -> TextDirectionHeuristics.RTL
        2 -> TextDirectionHeuristics.FIRSTSTRONG_LTR
        3 -> TextDirectionHeuristics.FIRSTSTRONG_RTL
        4 -> TextDirectionHeuristics.ANYRTL_LTR
        5 -> TextDirectionHeuristics.LOCALE
        else -> TextDirectionHeuristics.FIRSTSTRONG_LTR
    }
