/*
 * Checks the premium, in-app update and review behaviour of MainActivity with no Play Store. A
 * Robolectric shadow makes ReviewManagerFactory return Play Core's FakeReviewManager, and the
 * update manager's private client is swapped for a FakeAppUpdateManager. Billing outcomes are fed
 * straight into the model's onBillingResult. Each test reads the results back from the screen's
 * texts, the model and the app preferences. In the preferences, premium_key holds the premium flag
 * and app_next_review_millis_key holds the next review time in epoch milliseconds.
 */
package premium

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import app.audio.getPreferences
import app.drive.BillingManager
import app.drive.InAppUpdateManager
import app.drive.procReview
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.mellaren.musicplayer.activities.MainActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testing.AppRule

/** Play Core's own fake stands for the Play Store's review service. */
@Implements(ReviewManagerFactory::class)
class FakeReviews {
    companion object {
        /**
         * Robolectric routes the static ReviewManagerFactory.create to this method, so every
         * ReviewManager the app creates in these tests is the fake.
         */
        @JvmStatic @Implementation
        fun create(context: Context): ReviewManager = FakeReviewManager(context)
    }
}

/** Premium options through Play Billing, the in-app update and the review prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeReviews::class])
class PremiumUpdateReviewTest {
    @get:Rule
    val app = AppRule()

    private val prefs get() = app.activity.getPreferences()
    /**
     * Milliseconds in a day, used for the review windows.
     */
    private val day = 86400_000L

    @Test
    fun premiumOptions() {
        // No Play Store here: billing answers "not owned" at start, and no prices.
        assertTrue(prefs.contains("premium_key"))
        // The default of true makes this fail unless the stored value is false; the line above
        // proves the key exists.
        assertFalse(prefs.getBoolean("premium_key", true))
        assertTrue("Remove ads and unlock premium" in app.texts())
        app.tapDrawer("Premium options")
        val texts = app.texts()
        assertTrue("Free with ads" in texts)
        // With no prices, no paid rows are shown.
        assertFalse("Yearly subscription" in texts || "One-time purchase" in texts)
        app.tapDialog("Free with ads")
        app.tapDialog("OK")
        // An empty dialog string means no dialog is open.
        assertEquals("", app.activity.model.dialog)
        assertFalse(app.activity.model.isPremium())
        assertFalse(prefs.getBoolean("premium_key", true))
    }

    @Test
    fun updateOfferedThenRestart() {
        val fake = FakeAppUpdateManager(app.activity)
        // Offers version code 2 as available.
        fake.setUpdateAvailable(2)
        val manager = app.activity.updateManager
        // Replaces the manager's private Play Core client with the fake before checkForUpdate uses
        // it.
        InAppUpdateManager::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(manager, fake)
        manager.checkForUpdate()
        app.idle()
        assertTrue("An update is available" in app.texts())
        // Only the clickable node whose text is Update matches.
        app.compose.onNode(hasText("Update") and hasClickAction()).performClick()
        app.idle()
        assertTrue(fake.isConfirmationDialogVisible)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        // These steps take the fake to a downloaded update, after which the screen should offer
        // Restart.
        fake.downloadCompletes()
        app.idle()
        assertTrue("An update has been downloaded" in app.texts())
        app.compose.onNode(hasText("Restart") and hasClickAction()).performClick()
        app.idle()
        // On the fake, completing the update shows as the install splash screen being visible.
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun firstStartSchedulesReviewADayAhead() {
        val next = prefs.getLong("app_next_review_millis_key", -1)
        // The app's first start stored a time one day ahead. The minute of slack covers the time
        // between that write and this read, and the -1 default fails the check if nothing was
        // stored.
        assertTrue(next - System.currentTimeMillis() in day - 60_000..day)
    }

    @Test
    fun billingCallbackCodes() {
        val model = app.activity.model
        // 3 and 4: the paid rows appear with their prices.
        model.onBillingResult(3, "€4.99")
        model.onBillingResult(4, "€9.99")
        app.tapDrawer("Premium options")
        val texts = app.texts()
        assertTrue(texts.containsAll(listOf("One-time purchase", "€4.99", "Yearly subscription", "€9.99")))
        // Choosing one starts the purchase; without the Play Store billing answers "not owned".
        app.tapDialog("One-time purchase")
        app.tapDialog("OK")
        assertFalse(model.isPremium())
        // A purchase the store did not sign is refused.
        val billing = MainActivity::class.java.getDeclaredField("billingManager").apply { isAccessible = true }.get(app.activity) as BillingManager
        val forged = Purchase("""{"packageName":"com.mellaren.musicplayer","productId":"premium","purchaseState":0,"purchaseToken":"t"}""", "c2ln")
        // An OK result carrying the forged purchase must leave premium off.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(forged))
        assertFalse(model.isPremium())
        // 2: a message, such as a pending purchase, shows as a snackbar and changes nothing.
        model.onBillingResult(2, "Purchase pending")
        assertTrue("Purchase pending" in app.texts())
        assertFalse(prefs.getBoolean("premium_key", true))
        // 1: owned; the drawer shows it and the unlock row is off.
        model.onBillingResult(1, null)
        assertTrue(prefs.getBoolean("premium_key", false))
        // Opens the drawer without tapping anything, so the disabled Premium unlocked row can be
        // checked.
        app.activity.scope.launch { app.activity.drawer.drawerState.open() }
        app.compose.onNode(hasText("Premium unlocked") and hasClickAction()).assertIsNotEnabled()
        // 0: not owned (any more).
        model.onBillingResult(0, null)
        assertFalse(prefs.getBoolean("premium_key", true))
        assertTrue("Remove ads and unlock premium" in app.texts())
    }

    @Test
    fun reviewTiming() {
        val model = app.activity.model
        val ahead = System.currentTimeMillis() + day
        prefs.edit().putLong("app_next_review_millis_key", ahead).commit()
        model.procReview()
        app.idle()
        // A review time still in the future is left as it was.
        assertEquals(ahead, prefs.getLong("app_next_review_millis_key", -1))
        // Once the time has passed, the review flow shows and the next one is a month away.
        prefs.edit().putLong("app_next_review_millis_key", System.currentTimeMillis() - 1).commit()
        model.procReview()
        app.idle()
        val next = prefs.getLong("app_next_review_millis_key", -1) - System.currentTimeMillis()
        // Thirty days from now, less at most a minute spent in the flow.
        assertTrue(next in 30 * day - 60_000..30 * day)
    }
}
