/*
 * Inflates the web link layout and finds its app bar, web view and progress bar by id. The private
 * constructor leaves inflate as the only way to build one.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.mellaren.musicplayer.R

/**
 * View binding of layout activity_web_link.xml.
 */
class ActivityWebLinkBinding private constructor(
    val root: LinearLayout,
    val appBar: AppBarBinding,
    val webView: WebView,
    val progressBar: ProgressBar,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebLinkBinding {
            // No parent is given, so the view is not attached; a missing id makes its !! throw.
            val rootView = inflater.inflate(R.layout.activity_web_link, null, false)
            return ActivityWebLinkBinding(
                rootView as LinearLayout,
                AppBarBinding.bind(rootView.findViewById<View>(R.id.app_bar)!!),
                rootView.findViewById<WebView>(R.id.web_view)!!,
                rootView.findViewById<ProgressBar>(R.id.progress_bar)!!,
            )
        }
    }
}
