/*
 * Tests album browsing and title search through the UI, and the album model's flows directly.
 * Screens are opened either from the Library menu or with showMessage and a route. Loading is
 * asynchronous, so each step waits with app.waitUntil on the texts of the list rows, which
 * listed() collects in order from clickable nodes inside the scrollable list. Playing is checked
 * through the media controller's playback state, and the queue through app.queued().
 */
package browse

import android.support.v4.media.session.PlaybackStateCompat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.albums.AlbumModel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.mediastore.MediaStoreStub
import testing.AppRule

/** Albums (album_route) and search (search_route) on the media store stand-in: A (One, Two), B (Three). */
@RunWith(RobolectricTestRunner::class)
class AlbumsSearchTest {
    @get:Rule
    val app = AppRule()

    @Before
    fun storageAndDecoder() {
        // Each test starts with these three titles playable.
        app.playable("One", "Two", "Three")
    }

    @Test
    fun albumsOpenOneAndPlayATrack() {
        app.compose.onNodeWithContentDescription("Library").performClick()
        click("Albums")
        app.waitUntil("the albums") { app.texts().containsAll(listOf("A", "B")) }
        click("A")
        // The album's own name comes first, as its header row, then its tracks.
        app.waitUntil("album A") { listOf("A", "One", "Two") == listed() }
        click("Two")
        // The player shows the title with its album in brackets.
        app.waitUntil("Two playing") { app.activity.model.route == "root_route" && "Two [A]" in app.texts() }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.activity.model.mediaController!!.playbackState.state)
        // Tapping one track queues just that track.
        assertEquals(listOf("Two"), app.queued())
    }

    @Test
    fun aTrackTappedJustBeforeBackStillPlays() {
        openAlbum("A", "Two")
        // Back is pressed right after the tap with no idle between, so the play must survive the
        // album screen closing.
        app.compose.onNodeWithText("Two").performClick()
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitUntil("Two playing") { "Two [A]" in app.texts() }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, app.activity.model.mediaController!!.playbackState.state)
    }

    @Test
    fun searchListsMatchingTitlesAndPlaysOne() {
        app.activity.showMessage("search_route")
        search("t")
        // One has no t, so only Two and Three match.
        app.waitUntil("two matches") { listOf("Two", "Three") == listed() }
        click("Three")
        app.waitUntil("Three playing") { "Three [B]" in app.texts() }
        app.activity.showMessage("search_route")
        // A query with no match shows the empty text and no rows.
        search("x")
        app.waitUntil("no match") { "Nothing here yet" in app.texts() && listed().isEmpty() }
    }

    @Test
    fun albumsOnceEachAndAnAlbumUnderItsHeaderRow() = runBlocking {
        // toList collects each flow to its end; entry!! fails on a row without an entry.
        val albums = AlbumModel().publishFlow(app.activity, this).toList().map { it.entry!! }
        // Each album appears once, though A is carried by two tracks.
        assertEquals(listOf(2 to "A", 2 to "B"), albums.map { it.itemType to it.name })
        val rows = AlbumModel().publishAlbumContentsFlow("A", app.activity, this).toList().map { it.entry!! }
        // The contents start with the album's header row, then its tracks in order.
        assertEquals(listOf(0 to "A", 3 to "One", 3 to "Two"), rows.map { it.itemType to it.name })
        assertEquals(MediaStoreStub.audioUri("Two").toString(), rows[2].uriString)
    }

    @Test
    fun headerRowLeadsBackAndBackLeavesForThePlayer() {
        app.activity.showMessage("album_route")
        app.waitUntil("the albums") { listOf("A", "B") == listed() }
        click("B")
        app.waitUntil("album B") { listOf("B", "Three") == listed() }
        // Clicking B inside the album taps its header row, which leads back to the album list.
        click("B")
        app.waitUntil("the albums again") { listOf("A", "B") == listed() }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitUntil("the player") { app.activity.model.route == "root_route" }
    }

    @Test
    fun searchIsCaseInsensitiveAndRefusesAnInvalidQuery() {
        app.activity.showMessage("search_route")
        // Upper-case TH finding Three shows that the match ignores case.
        search("TH")
        app.waitUntil("Three") { listOf("Three") == listed() }
        app.compose.onNode(hasSetTextAction()).performTextReplacement("1t")
        app.idle()
        // After the text becomes 1t, the search icon must be disabled.
        searchIcon().assertIsNotEnabled()
    }

    @Test
    fun aTrackIsQueuedOnceAndTheButtonQueuesTheAlbum() {
        openAlbum("A", "One")
        // The same row is added twice: the first tap adds it, and the second reports that it is
        // already queued.
        for (message in listOf("Added to the play queue", "Already in the queue")) {
            // Index 0 is the first option icon in the list; the header row has text, so it is not
            // matched.
            app.compose.onAllNodes(optionIcon)[0].performClick()
            click("Add to play queue")
            app.snackbar(message)
        }
        assertEquals(listOf("One"), app.queued())
        // The only clickable node with neither description nor text queues the album: One is not
        // added again, and Two follows it.
        app.compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        app.snackbar("Added to the play queue")
        app.waitUntil("the player") { app.activity.model.route == "root_route" }
        assertEquals(listOf("One", "Two"), app.queued())
    }

    /** A list row's option icon: clickable, in the list, with no text of its own. */
    private val optionIcon = hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    /** The texts of the list's rows, in order. */
    private fun listed() = app.compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))
            .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

    /**
     * The search icon is described "" and sits outside the list; the unmerged tree lets its own
     * node be matched.
     */
    private fun searchIcon() = app.compose.onNode(hasContentDescription("") and hasClickAction() and
            !hasAnyAncestor(hasScrollToIndexAction()), useUnmergedTree = true)

    private fun search(query: String) {
        app.compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // Idle lets the new text reach the screen before the icon is clicked.
        app.idle()
        searchIcon().performClick()
    }

    /** Opens album [name] from album_route and waits for its [track]. */
    private fun openAlbum(name: String, track: String) {
        app.activity.showMessage("album_route")
        app.waitUntil("the albums") { name in listed() }
        click(name)
        app.waitUntil("album $name") { track in listed() }
    }

    private fun click(text: String) {
        app.compose.onNodeWithText(text).performClick()
        // Idle after each click so the next lookup sees the new screen.
        app.idle()
    }

}
