/*
 * Exercises the queue, favorites, playlists and recents screens through AppRule. Each test writes
 * rows to Room, opens a route with showMessage, and then clicks rows and option menus found by
 * Compose semantics matchers. Each test then polls the UI or the database with waitUntil until the
 * expected state appears. Before each test, three playable stub tracks are registered and the test
 * waits for the media controller. Some tests hold the database from another thread so that deletes
 * or loads overlap. This checks that the view models act on the rows chosen and start one load at
 * a time.
 */
package lists

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.audio.RowEntry
import app.audio.addToQueue
import app.audio.getDatabase
import app.recents.RecentEntry
import app.recents.RecentsViewModel
import app.weblink.QueueListItem
import favorites.FavoriteItem
import favorites.FavoritesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playlist.PlaylistEntry
import stubs.mediastore.MediaStoreStub
import testing.AppRule
import testing.io
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** The queue, favorites, playlists and recents lists, each from its route. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule
    val app = AppRule()

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val db get() = getDatabase(ctx)
    /**
     * A uri that is not among the registered tracks, so rows pointing at it have no source.
     */
    private val gone = "content://media/external/audio/media/99"

    @Before
    fun grantStorageAndRegisterSources() {
        app.playable("One", "Two", "Three")
        // Play and list actions need the controller, so every test waits for it first.
        waitUntil("controller connected") { app.activity.model.mediaController != null }
    }

    @Test
    fun queueListsPlaysRemovesShufflesAndAddsToFavoritesAndPlaylist() {
        queue("One", "Two", "Three")
        open("queue_route")
        waitUntil("three rows") { shown("Three") }
        click("One")
        // The playing row is found by its "Play" content description.
        waitUntil("the playing row is marked") { shown("Play", desc = true) }
        menu("Action", "Two", "Remove entry")
        click("OK")
        waitUntil("second row removed") { !shown("Two") }
        assertEquals(listOf("One", "Three"), app.queued())
        // The row ids are taken before shuffling so that the wait below can tell the rows were
        // stored again.
        val ids = io { db.queueDao().getAll().map { it.id } }
        click("More options", desc = true)
        click("Shuffle")
        // The shuffled queue must be two rows with none of the old ids: shuffling deletes the rows
        // and inserts them anew rather than moving them.
        waitUntil("stored again, shuffled") { io { db.queueDao().getAll().map { it.id } }.let { it.size == 2 && it.none(ids::contains) } }
        val order = app.queued()
        assertEquals(setOf("One", "Three"), order.toSet())
        // With no progress bar showing, the texts on screen must follow the stored order.
        waitUntil("listed in that order") { !busy() && app.texts().filter { it in order } == order }
        val first = order[0]
        menu("Action", first, "Add to favourites")
        waitUntil("favorite added") { io { db.favoritesStore().getItems().map { it.title } } == listOf(first) }
        menu("Action", first, "Add to playlist")
        // The playlist name is typed into the dialog's field, then the icon with an empty
        // description inside the dialog is clicked.
        app.compose.onNode(hasSetTextAction()).performTextInput("Road")
        app.compose.onNode(option("") and hasAnyAncestor(isDialog())).performClick()
        app.idle()
        // The name typed into the dialog is then picked as the target playlist.
        click("Road")
        waitUntil("playlist added") { io { db.playlistDao().getPlaylistItems("Road").map { it.name } } == listOf(first) }
    }

    @Test
    fun favoritesListsRemovesAddsToQueueAndPlaylistAndPlays() {
        favorite("One", "Two")
        open("fav_route")
        waitUntil("favorites listed") { shown("Two") }
        // Favorites rows have an options icon with an empty description, whereas queue rows use
        // "Action".
        menu("", "Two", "Remove entry")
        click("OK")
        waitUntil("second favorite removed") { !shown("Two") }
        assertEquals(listOf("One"), io { db.favoritesStore().getItems().map { it.title } })
        menu("", "One", "Add to play queue")
        app.snackbar("Added to the play queue")
        assertEquals(listOf("One"), app.queued())
        menu("", "One", "Add to playlist")
        app.compose.onNode(hasSetTextAction()).performTextInput("Mix")
        app.compose.onNode(option("") and hasAnyAncestor(isDialog())).performClick()
        app.idle()
        click("Mix")
        waitUntil("playlist added") { io { db.playlistDao().getPlaylistItems("Mix").map { it.name } } == listOf("One") }
        click("One")
        // Tapping a favorite starts it and returns to the player, and the queue holds just that
        // track.
        waitUntil("playing, back on the player") { playing() && app.activity.model.route == "root_route" }
        assertEquals(listOf("One"), app.queued())
    }

    @Test
    fun playlistsOpenGoBackAndRemove() {
        io { db.playlistDao().insert(PlaylistEntry().apply { playlist = "Road"; name = "One"; uri = uri("One") }) }
        // Without the storage permission the entry can't be looked up: it is kept, not purged.
        shadowOf(ctx).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        open("pl_route")
        waitUntil("playlist names") { shown("Road") }
        click("Road")
        waitUntil("playlist opened") { shown("One") }
        // The clickable "Playlists" title leads back from the open playlist to the names.
        app.compose.onNode(hasText("Playlists") and hasClickAction()).performClick()
        waitUntil("back to the names") { shown("Road") && !shown("One") }
        menu("", "Road", "Remove entry")
        click("OK")
        // With the only playlist removed, the empty state text is shown.
        waitUntil("playlist removed") { shown("Nothing here yet") }
        assertEquals(emptyList<String>(), io { db.playlistDao().playlistNames() })
    }

    @Test
    fun recentsListPlayedTracksAndRemoveOne() {
        queue("One", "Two")
        val controls = app.activity.model.mediaController!!.transportControls
        controls.playFromMediaId(uri("One"), null)
        waitUntil("One plays") { playing() }
        controls.playFromMediaId(uri("Two"), null)
        // Each track that plays adds a recent row, so two plays give two rows.
        waitUntil("Two plays") { playing() && io { db.recentDao().getAll().size } == 2 }
        controls.pause()
        open("rec_route")
        waitUntil("recents listed") { shown("One") && shown("Two") }
        // The user leaves the app and comes back.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        menu("", "Two", "Remove entry")
        click("OK")
        waitUntil("one removed") { !shown("Two") }
        assertEquals(listOf("One"), io { db.recentDao().getAll().map { it.name } })
        // Two is paused: the tapped One plays, not Two again.
        click("One")
        waitUntil("playing, back on the player") { playing() && app.activity.model.route == "root_route" }
        assertEquals("One", title())
        // The player screen must show "One [A]" once the track has switched.
        waitUntil("its title on the player") { "One [A]" in app.texts() }
        open("rec_route")
        waitUntil("recents again") { shown("One") }
        assertEquals("rec_route", app.activity.model.route)
    }

    @Test
    fun queueAddsAFileFromThePicker() {
        open("queue_route")
        click("More options", desc = true)
        click("Add a file")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        // The picker's result is a stub audio uri for Three, listed by its file name.
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(MediaStoreStub.audioUri("Three")))
        waitUntil("file listed") { shown("Three.mp3") }
        assertEquals(listOf(uri("Three")), io { db.queueDao().getAll().map { it.uri } })
        // A file's uri too, and both stay when the queue loads again.
        val file = Uri.fromFile(File("src/test/resources/music/A/One.mp3").absoluteFile)
        click("More options", desc = true)
        click("Add a file")
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        waitUntil("file listed") { shown("One.mp3") }
        // Leaving and reopening the queue loads it again from the database, and both uris are
        // expected there in the order added.
        open("root_route")
        open("queue_route")
        waitUntil("listed again") { !busy() && shown("Three.mp3") }
        assertEquals(listOf(uri("Three"), file.toString()), io { db.queueDao().getAll().map { it.uri } })
    }

    @Test
    fun anEntryTappedJustBeforeBackStillPlays() {
        io { listOf("One", "Two").forEach { t -> db.playlistDao().insert(PlaylistEntry().apply { playlist = "Road"; name = t; uri = uri(t) }) } }
        open("pl_route")
        waitUntil("playlist names") { shown("Road") }
        click("Road")
        waitUntil("playlist opened") { shown("Two") }
        // The tap and the back press come without idling in between, and the tapped entry must
        // still play.
        app.compose.onNode(hasText("Two") and hasClickAction()).performClick()
        app.activity.onBackPressedDispatcher.onBackPressed()
        waitUntil("Two plays") { playing() && title() == "Two" }
    }

    @Test
    fun twoRowsRemovedInQuickSuccessionAreTheTwoChosen() {
        favorite("One", "Two", "Three")
        io { listOf("One", "Two", "Three").forEach { t -> db.recentDao().insert(RecentEntry().apply { name = t; uri = uri(t) }) } }
        open("fav_route")
        val favorites = viewModel<FavoritesViewModel>()
        waitUntil("favorites listed") { !favorites.isLoading && favorites.favorites.size == 3 }
        // The third row's name is kept before the removals, since it is the one row that must
        // survive.
        val kept = favorites.favorites[2].name
        // Index 0 is the first favorite and index 1 the second, counted in the list as it stood
        // when each was asked for.
        removeFirstTwoQuickly(favorites::onRemoveEntry) { db.favoritesStore().getItems().size }
        waitUntil("two favorites removed") { favorites.favorites.size == 1 }
        assertEquals(listOf(kept), favorites.favorites.map { it.name })
        assertEquals(listOf(kept), io { db.favoritesStore().getItems().map { it.title } })
        open("rec_route")
        val recents = viewModel<RecentsViewModel>()
        waitUntil("recents listed") { !recents.isLoading && recents.entries.size == 3 }
        removeFirstTwoQuickly(recents::onRemoveEntry) { db.recentDao().getAll().size }
        waitUntil("two recents removed") { recents.entries.size == 1 }
        // The recents list is expected in the order One, Two, Three, so removing the first two
        // leaves Three.
        assertEquals(listOf("Three"), recents.entries.map { it.name })
        assertEquals(listOf("Three"), io { db.recentDao().getAll().map { it.name } })
    }

    @Test
    fun aSecondAttachDuringALoadStartsNoSecondLoad() {
        io { listOf("One", "Two").forEach { t -> db.recentDao().insert(RecentEntry().apply { name = t; uri = uri(t) }) } }
        val controller = app.activity.model.mediaController
        val recents = viewModel<RecentsViewModel>()
        // Two attaches in a row, the second while the first load may still be running.
        recents.attachController(controller)
        recents.attachController(controller)
        val end = System.currentTimeMillis() + 500
        // The wait lasts at least half a second, so that a second load would have finished and
        // changed the list.
        waitUntil("loaded") { !recents.isLoading && System.currentTimeMillis() > end }
        // Exactly two entries: the second attach added no copies.
        assertEquals(listOf("One", "Two"), recents.entries.map { it.name })
    }

    @Test
    fun aListOpenedAgainShowsWhatWasAddedMeanwhile() {
        // For each route, a way to add a row titled by the given text. Playlist rows use the title
        // as the playlist name too, since that list shows names first.
        val adds = mapOf<String, (String) -> Unit>(
            "queue_route" to { queue(it) },
            "fav_route" to { favorite(it) },
            "pl_route" to { t -> io { db.playlistDao().insert(PlaylistEntry().apply { playlist = t; name = t; uri = uri(t) }) } },
            "rec_route" to { t -> io { db.recentDao().insert(RecentEntry().apply { name = t; uri = uri(t) }) } })
        for ((route, add) in adds) {
            add("One")
            open(route)
            waitUntil("$route lists One") { shown("One") }
            // Going to the player between visits means the second visit opens the list again
            // rather than refreshing a list already on screen.
            open("root_route")
            add("Two")
            open(route)
            waitUntil("$route lists Two") { shown("Two") }
        }
    }

    @Test
    fun rowsWhoseSourceIsGoneAreDroppedWhenTheListLoads() {
        io {
            db.queueDao().add(QueueListItem().apply { name = "Gone"; uri = gone })
            db.favoritesStore().add(FavoriteItem().apply { title = "Gone"; uri = gone })
            db.playlistDao().insert(PlaylistEntry().apply { playlist = "Road"; name = "Gone"; uri = gone })
            // The recent row uses a file uri that does not exist.
            db.recentDao().insert(RecentEntry().apply { name = "Gone"; uri = "file:///music/Gone.mp3" })
        }
        open("queue_route")
        waitUntil("queue row dropped") { io { db.queueDao().getAll().isEmpty() } }
        open("fav_route")
        waitUntil("favorite dropped") { io { db.favoritesStore().getItems().isEmpty() } }
        open("pl_route")
        waitUntil("playlist names") { shown("Road") }
        click("Road")
        // Opening the playlist drops its only entry, which leaves no playlist name at all.
        waitUntil("playlist entry dropped") { io { db.playlistDao().playlistNames().isEmpty() } }
        open("rec_route")
        waitUntil("recent file row dropped") { io { db.recentDao().getAll().isEmpty() } }
    }

    private fun uri(title: String) = MediaStoreStub.audioUri(title).toString()

    private fun queue(vararg titles: String) = io {
        // A true flag with index 0 adds every row given, as each has 3 as its first argument and
        // true as its last.
        addToQueue(ctx, ArrayList(titles.map { RowEntry(3, it, uri(it), 0, true) }), true, 0)
    }

    private fun favorite(vararg titles: String) = io {
        titles.forEach { t -> db.favoritesStore().add(FavoriteItem().apply { title = t; uri = uri(t) }) }
    }

    /**
     * Removes rows 0 and 1 as a quick user does: row 1 is asked for while row 0's delete is still running,
     * and row 0 leaves the list before row 1's delete returns. [stored] counts the rows in the database.
     */
    private fun removeFirstTwoQuickly(remove: (Int) -> Unit, stored: () -> Int) {
        // The count before removal is what the first delete's progress is measured against.
        val before = io { stored() }
        val first = holdDatabase()
        // Row 0's delete is asked for while the database is held, so it cannot finish until the
        // release just after.
        remove(0)
        first.countDown()
        // The main looper stays still meanwhile, so the list is not told yet.
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms for up to 10 s until exactly one row is gone from the database.
        while (io { stored() } != before - 1) {
            assertTrue("timed out waiting for the first delete", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        val second = holdDatabase()
        // Index 1 is asked for against the list as last shown, where it is still the second row.
        // The idle then lets row 0 leave the list while row 1's delete is held. If the index were
        // applied to the updated list, the third row would be removed instead.
        remove(1)
        app.idle()
        second.countDown()
    }

    /** Another thread holds the database, so deletes wait, until the latch returned is counted down. */
    private fun holdDatabase(): CountDownLatch {
        // held signals that the transaction has begun; release ends it.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The thread holds a transaction open until release is counted down, so other writes wait
        // for it.
        thread { db.runInTransaction { held.countDown(); release.await() } }
        held.await()
        return release
    }

    /**
     * The provider is scoped to the activity, so it returns the instance already stored there for
     * that class.
     */
    private inline fun <reified T : ViewModel> viewModel() = ViewModelProvider(app.activity)[T::class.java]

    private fun title() = app.activity.model.mediaController!!.metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

    private fun playing() = app.activity.model.mediaController?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * Busy means any node on screen reports progress bar range info, which is how a loading
     * indicator shows up in semantics.
     */
    private fun busy() = app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .fetchSemanticsNodes().isNotEmpty()

    private fun open(route: String) {
        app.activity.showMessage(route)
        app.idle()
    }

    private fun shown(text: String, desc: Boolean = false): Boolean {
        val m = if (desc) hasContentDescription(text) else hasText(text)
        return app.compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, desc: Boolean = false) {
        // Text fields are left out so that a field holding the typed name is not matched along
        // with the list row.
        val m = if (desc) hasContentDescription(text) else hasText(text) and !hasSetTextAction()
        app.compose.onNode(m and hasClickAction()).performClick()
        app.idle()
    }

    /** An options icon: clickable, described by [desc], with no text of its own. */
    private fun option(desc: String) =
        hasContentDescription(desc) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    /** Opens the options menu of the row showing [row] and picks [item]. */
    private fun menu(desc: String, row: String, item: String) {
        // The options icon is the one beside the text of the wanted row.
        app.compose.onNode(option(desc) and hasAnySibling(hasText(row))).performClick()
        app.idle()
        click(item)
    }

    /**
     * Delegates to AppRule's wait, which polls until done is true or fails with the given
     * description.
     */
    private fun waitUntil(what: String, done: () -> Boolean) = app.waitUntil(what, done)
}
