/*
 * Applies the same Snackbar-to-offset rule to a RelativeLayout child. The listener gets min(0,
 * translationY - height) on each Snackbar move and 0 once the Snackbar is removed.
 */
package com.mellaren.musicplayer

import android.view.View
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.math.min

class RelativeLayoutBehaviour(private val callback: ScrollOffsetListener?) : CoordinatorLayout.Behavior<RelativeLayout>() {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: RelativeLayout, dependency: View): Boolean {
        // Makes any Snackbar in the parent a dependency, so its moves and its removal trigger the
        // two callbacks below.
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: RelativeLayout, dependency: View): Boolean {
        val translationY = min(0f, dependency.translationY - dependency.height)
        callback?.onScrollOffset(translationY)
        // Returning true tells CoordinatorLayout to treat the child as changed by this update.
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: RelativeLayout, dependency: View) {
        super.onDependentViewRemoved(parent, child, dependency)
        val translationY = min(0, dependency.height).toFloat()
        callback?.onScrollOffset(translationY)
    }
}
