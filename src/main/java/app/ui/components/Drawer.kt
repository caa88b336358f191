/*
 * Builds the content of a navigation drawer with Jetpack Compose. Drawer stacks a scrollable
 * column: a header, a premium unlock row, and grouped menu items. Every click goes through one
 * drawerClick lambda that receives a fixed route string. That lambda asks the host to close its
 * drawer, then sends the route to host.model.navigateTo, except "root_route", which goes to
 * host.showMessage. DrawerHeader, DrawerSection, DrawerItem and DrawerUnlockRow hold no state of
 * their own; they only render the resource ids they are given and forward clicks.
 */
package app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.drive.MainScreenHost
import com.mellaren.musicplayer.R
import kotlinx.coroutines.launch

@Composable
fun Drawer(host: MainScreenHost?) {
    // With no host there is nothing to wire clicks to, so the composable emits no UI at all for
    // that composition.
    if (host == null) return
    // Closing runs in a coroutine on host.scope, so the route is handled at once rather than
    // after the close animation ends.
    val drawerClick: (String) -> Unit = { route ->
        // Close the drawer, then handle the selected route
        host.scope.launch { host.drawer.drawerState.close() }
        if (route == "root_route") {
            // Only the Home item sends "root_route", so Home is the one entry handed to
            // showMessage instead of navigateTo.
            host.showMessage(route)
        } else {
            host.model.navigateTo(route)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Read once per composition; the same value picks the unlock row's description and turns
        // that row's click handling on or off.
        val isPremium = host.model.isPremium()
        DrawerHeader(
            background = R.drawable.ic_400_nav_background,
            icon = R.drawable.ic_72_thinksparks,
            title = R.string.app_name,
        )
        DrawerUnlockRow(
            isPremium = isPremium,
            icon = R.drawable.ic_24_premium,
            title = R.string.premium_options,
            description = if (isPremium) R.string.premium_unlocked else R.string.premium_description,
            drawerClick = drawerClick,
        )
        // Same divider styling as DrawerSection, separating the unlock row from the first group of
        // items.
        Divider(
            color = MaterialTheme.colors.resolveDividerColor(),
            thickness = 1.dp,
            modifier = Modifier.padding(top = 5.dp, bottom = 5.dp)
        )
        // Each item hard-codes its route string, so a new entry needs a string that the host model
        // or showMessage knows how to handle.
        DrawerItem(R.drawable.ic_24_nav_home, R.string.home_title) { drawerClick("root_route") }
        DrawerItem(R.drawable.ic_24_dark_mode, R.string.dark_mode) { drawerClick("dark_mode") }
        DrawerItem(R.drawable.ic_24_backup, R.string.backup) { drawerClick("backup_tag") }
        DrawerItem(R.drawable.ic_24_restore, R.string.restore) { drawerClick("restore_tag") }
        // Passes the Column's receiver scope, and the section's divider and label are emitted into
        // this same column between the item groups.
        DrawerSection(this, R.string.nav_support)
        DrawerItem(R.drawable.ic_24_faqs, R.string.faqs) { drawerClick("faqs_app") }
        DrawerItem(R.drawable.ic_24_privacy, R.string.privacy_policy) { drawerClick("privacy") }
        DrawerItem(R.drawable.ic_24_data_safety, R.string.user_data_consent) { drawerClick("data_safety") }
        DrawerItem(R.drawable.ic_24_share_app, R.string.share_app) { drawerClick("share_app") }
        DrawerItem(R.drawable.ic_24_store_link, R.string.nav_store_link) { drawerClick("store_link") }
        DrawerItem(R.drawable.ic_24_website, R.string.nav_website) { drawerClick("website") }
        DrawerSection(this, R.string.my_apps)
        DrawerItem(R.drawable.ic_24_signal_app, R.string.signal_strength) { drawerClick("signal_app") }
        DrawerItem(R.drawable.ic_24_storage_app, R.string.storage_space) { drawerClick("storage_app") }
        DrawerItem(R.drawable.ic_24_gps_app, R.string.gps_tools) { drawerClick("gps_app") }
        DrawerItem(R.drawable.ic_24_market, R.string.nav_more_apps) { drawerClick("more_apps") }
    }
}

@Composable
fun DrawerHeader(background: Int, icon: Int, title: Int) {
    // IntrinsicSize.Max sizes the Box to its tallest child's intrinsic height, so the overlay
    // Column below, with fillMaxSize, spans exactly the background image's height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
    ) {
        // FillWidth scales the background to the drawer width and lets its height follow the
        // image's aspect ratio, which then sets the header height.
        Image(
            painter = painterResource(background),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            alignment = Alignment.Center,
            contentScale = ContentScale.FillWidth,
        )
        // Declared after the background Image, so it is drawn on top of it, with the icon and
        // title centred vertically over the picture.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(modifier = Modifier.size(10.dp))
            Image(
                painter = painterResource(icon),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(72.dp)
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = stringResource(title),
                modifier = Modifier
                    .padding(start = 8.dp)
                    .align(Alignment.CenterHorizontally),
                color = Color.White,
                fontSize = getReadableTextSize()
            )
            Spacer(modifier = Modifier.size(10.dp))
        }
    }
}

@Composable
fun DrawerSection(columnScope: ColumnScope, text: Int) {
    // Called from inside Drawer's Column, so this divider and label stack vertically there rather
    // than in a layout of their own.
    Divider(
        color = MaterialTheme.colors.resolveDividerColor(),
        thickness = 1.dp,
        modifier = Modifier.padding(top = 5.dp, bottom = 5.dp)
    )
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(start = 10.dp),
        color = getSurfaceColor(),
        fontSize = getReadableTextSize()
    )
}

@Composable
fun DrawerItem(icon: Int, title: Int, onClick: () -> Unit) {
    // The clickable modifier is on the whole full-width row, so a tap on the icon, the text or the
    // empty space to the right all run onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Size is applied before padding, so the 48dp box keeps 12dp on every side and the painter
        // is drawn in 48 - 2 * 12 = 24dp.
        Icon(
            painter = painterResource(icon),
            contentDescription = "",
            tint = MaterialTheme.colors.onSurface,
            modifier = Modifier
                .size(48.dp)
                .padding(12.dp)
        )
        Text(
            text = stringResource(title),
            modifier = Modifier.padding(10.dp),
            fontSize = getReadableTextSize(),
        )
    }
}

@Composable
fun DrawerUnlockRow(
    isPremium: Boolean,
    icon: Int,
    title: Int,
    description: Int,
    drawerClick: (String) -> Unit,
) {
    // When isPremium is true the click is disabled, so an unlocked user gets no "unlock" route and
    // no ripple from this row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp)
            .clickable(enabled = !isPremium) { drawerClick("unlock") },
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only start and end padding are set, so the painter gets 48 - 24 = 24dp of width but
            // the full 48dp of height.
            Icon(
                painter = painterResource(icon),
                contentDescription = "",
                tint = if (isPremium) Color(0xFF00BCD4) else MaterialTheme.colors.onSurface,
                modifier = Modifier
                    .size(48.dp)
                    .padding(start = 12.dp, end = 12.dp),
            )
            // The title takes the same fixed colour as the icon when premium, and the onSurface
            // colour otherwise.
            Text(
                text = stringResource(title),
                modifier = Modifier.padding(start = 10.dp),
                color = if (isPremium) Color(0xFF00BCD4) else MaterialTheme.colors.onSurface,
                fontSize = getReadableTextSize(),
            )
        }
        // Sits under the icon-and-title row, inside the clickable Column, so tapping the
        // description also triggers the unlock click when it is enabled.
        Text(
            text = stringResource(description),
            modifier = Modifier.padding(start = 10.dp),
            color = MaterialTheme.colors.resolveSubtleText(),
            fontSize = getReadableTextSize(),
        )
    }
}
