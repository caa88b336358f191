/*
 * Turns the position of a Snackbar in the CoordinatorLayout into a vertical offset for the
 * ConstraintLayout's ScrollOffsetListener. It sends an offset on every Snackbar move and one final
 * offset when the Snackbar is removed.
 */
package com.mellaren.musicplayer

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.math.min

class ConstraintLayoutBehaviour(private val callback: ScrollOffsetListener?) : CoordinatorLayout.Behavior<ConstraintLayout>() {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: ConstraintLayout, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: ConstraintLayout, dependency: View): Boolean {
        // Height 100 with translationY 0 (fully shown) gives -100, and translationY 100
        // (offscreen) gives 0; results are capped at 0.
        val translationY = min(0f, dependency.translationY - dependency.height)
        callback?.onScrollOffset(translationY)
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: ConstraintLayout, dependency: View) {
        super.onDependentViewRemoved(parent, child, dependency)
        // A view's height is not negative, so this sends 0 and resets the offset.
        val translationY = min(0, dependency.height).toFloat()
        callback?.onScrollOffset(translationY)
    }
}
