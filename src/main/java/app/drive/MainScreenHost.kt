package app.drive

import android.widget.FrameLayout
import androidx.compose.material.ScaffoldState
import com.mellaren.musicplayer.activities.MainActivity
import com.mellaren.musicplayer.activities.NavigationListener
import kotlinx.coroutines.CoroutineScope

/**
 * Everything a screen needs from its activity host; implementers supply the drawer, player,
 * drive, ad views and messages.
 */
interface MainScreenHost {
    fun setListener(listener: NavigationListener)
    val drawer: ScaffoldState
    val model: MainModel
    val preferences: MainModel
    fun setConfig(config: MainModel)
    val player: CoroutineScope
    val drive: MyDrive
    val activity: MainActivity
    fun setBannerContainer(container: FrameLayout)
    val adView: FrameLayout
    fun showMessage(message: String)
}
