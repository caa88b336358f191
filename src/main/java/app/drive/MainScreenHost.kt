package app.drive

import android.widget.FrameLayout
import androidx.compose.material.ScaffoldState
import com.mellaren.musicplayer.activities.MainActivity
import com.mellaren.musicplayer.activities.NavigationListener
import kotlinx.coroutines.CoroutineScope

/**
 * Everything a screen needs from its activity host; implementers supply the drawer, scope,
 * drive, ad views and messages.
 */
interface MainScreenHost {
    fun setListener(listener: NavigationListener)
    val drawer: ScaffoldState
    val model: MainModel
    fun setConfig(config: MainModel)
    val scope: CoroutineScope
    val drive: MyDrive
    val activity: MainActivity
    fun setBannerContainer(container: FrameLayout)
    val adView: FrameLayout
    fun showMessage(message: String)
}
