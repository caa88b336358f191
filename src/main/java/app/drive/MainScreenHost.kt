package app.drive

import a0.p1_2
import ab.o0_2
import android.widget.FrameLayout
import com.mellaren.musicplayer.activities.MainActivity
import c6.a_2
import t5.FavoritesListState

/**
 * Everything a screen needs from its activity host; implementers supply the drawer, player,
 * navigator, ad views and messages.
 */
interface MainScreenHost {
    fun setListener(listener: a_2)
    val drawer: p1_2
    val model: MainModel
    val preferences: FavoritesListState
    fun setConfig(config: FavoritesListState)
    val player: o0_2
    val navigator: MyDrive
    val activity: MainActivity
    fun setBannerContainer(container: FrameLayout)
    val adView: FrameLayout
    fun showMessage(message: String)
}
