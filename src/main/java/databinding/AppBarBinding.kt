package databinding

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.mellaren.musicplayer.R

/**
 * View binding of layout app_bar.xml, included in activity_web_link.xml as app_bar.
 */
class AppBarBinding private constructor(
    val root: AppBarLayout,
    val toolbar: Toolbar,
) {
    companion object {
        /**
         * rootView must be the AppBarLayout itself, not its parent. Otherwise the cast fails, and
         * a missing toolbar id fails the !!.
         */
        fun bind(rootView: View): AppBarBinding =
            AppBarBinding(rootView as AppBarLayout, rootView.findViewById<Toolbar>(R.id.toolbar)!!)
    }
}
