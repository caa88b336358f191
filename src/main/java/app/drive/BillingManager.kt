/*
 * Wraps the Play Billing client to sell one in-app item and one yearly subscription, check whether
 * either is already owned, and report every outcome to a single caller-supplied callback as an
 * integer code plus optional text. purchase() stores that callback, connects if needed, then runs
 * startPurchase or checkOwned. Both paths rely on checkPurchase, which verifies each purchase's
 * signature against an embedded RSA key and updates the shared inAppState and subsState fields.
 * onPurchasesUpdated re-checks finished flows and acknowledges new ones. dispose() ends the
 * connection and cancels coroutines, so it belongs last.
 */
package app.drive

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.mellaren.musicplayer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Callback codes: 0 means not owned or failed, 1 means owned, 2 carries a message string (pending
 * or unlocked), 3 carries the in-app price and 4 the subscription price.
 */
class BillingManager(private val context: Context) : PurchasesUpdatedListener {

    /**
     * Parent of every coroutine checkOwned launches, so cancelling it in dispose also stops
     * queries still suspended waiting for a resume.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // Purchase states: 0 = none, 1 = purchased, 2 = pending
    private var inAppState = 0
    /**
     * Only checkPurchase changes these, and nothing here sets them back to 0, so once either
     * reaches 1 or 2 this instance starts no further purchase flows.
     */
    private var subsState = 0
    /**
     * Built with this object as listener, so finished purchase flows arrive at onPurchasesUpdated;
     * the connection itself is opened lazily by purchase().
     */
    private var billingClient: BillingClient =
        BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()

    private fun startPurchase(type: String, host: MainScreenHost?) {
        // A pending purchase of either kind wins: the caller gets code 2 with the pending text and
        // no flow starts. If either is already purchased (state 1), nothing happens and no
        // callback fires.
        if (inAppState == 2 || subsState == 2) {
            callback(2, context.getString(R.string.pending_state))
        } else if (inAppState != 1 && subsState != 1) {
            // Product id by type: INAPP gives premium, any other type gives sub_premium_1y.
            val skuList = arrayListOf(if (type == BillingClient.SkuType.INAPP) "premium" else "sub_premium_1y")
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(type).build()
            billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                launchFlowForDetails(
                    host,
                    result,
                    skuDetailsList
                )
            }
        }
    }

    private fun launchFlowForDetails(host: MainScreenHost?, result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            skuDetailsList.forEach {
                val flowParams =
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(it)
                        .build()
                // apply and forEach are inline, so `return` on a null activity leaves
                // launchFlowForDetails entirely. The launch response code is discarded, so results
                // arrive only through onPurchasesUpdated.
                host?.apply { billingClient.launchBillingFlow(activity ?: return, flowParams).responseCode }
            }
        }
    }

    /**
     * Reports each in-app price as code 3; a failed query or a null list reports nothing.
     */
    private fun reportInAppSkus(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            skuDetailsList.forEach { callback(3, it.price) }
        }
    }

    /**
     * Same as reportInAppSkus, but uses code 4 for the subscription price.
     */
    private fun reportSubSkus(result: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            skuDetailsList.forEach { callback(4, it.price) }
        }
    }

    private fun checkOwned() {
        scope.launch {
            // suspendCoroutine turns the listener result into a Boolean. any stops at the first
            // purchase checkPurchase accepts, so later purchases in the list are not examined and
            // their state is not recorded.
            if (suspendCoroutine {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchaseList ->
                        it.resume(
                            result.responseCode == BillingClient.BillingResponseCode.OK && purchaseList.any { checkPurchase(it) }
                        )
                    }
                }) callback(1, null)
            else if (suspendCoroutine<Boolean> {
                    // Subscriptions are queried only when no in-app purchase qualified, so owning
                    // both still yields a single code 1.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchaseList ->
                        it.resume(
                            result.responseCode == BillingClient.BillingResponseCode.OK && purchaseList.any { checkPurchase(it) }
                        )
                    }
                }) callback(1, null)
            else {
                // Not owned: code 0 is sent first, then prices follow asynchronously as codes 3
                // and 4, in whatever order the two queries finish.
                callback(0, null)
                val skuList = arrayListOf("premium")
                var params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
                billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                    reportInAppSkus(
                        result,
                        skuDetailsList
                    )
                }
                val subsSkuList = arrayListOf("sub_premium_1y")
                params = SkuDetailsParams.newBuilder().setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS).build()
                billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
                    reportSubSkus(
                        result,
                        skuDetailsList
                    )
                }
            }
        }
    }

    private fun checkPurchase(purchase: Purchase): Boolean {
        // A purchase for another package skips the block and returns false without touching state.
        purchase.takeIf { context.packageName == it.packageName }?.apply {
            if (!verifySignature(originalJson, signature)) return false
            // Rejects purchases whose skus contain neither known id; one listing an unrelated sku
            // beside a known id passes.
            if (skus.all { it != "premium" && it != "sub_premium_1y" }) return false
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // When both ids appear, only inAppState is set, because the in-app test comes
                // first.
                if (skus.contains("premium")) inAppState = 1 else if (skus.contains("sub_premium_1y")) subsState = 1
                return true
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                if (skus.contains("premium")) inAppState = 2 else if (skus.contains("sub_premium_1y")) subsState = 2
                // A pending purchase reports code 2 at once but returns false, so checkOwned goes
                // on to the next query and can still end with code 0.
                callback(2, context.getString(R.string.pending_state))
            }
        }
        return false
    }

    /**
     * Returns true only when signature Base64-decodes and verifies as SHA1withRSA over the UTF-8
     * bytes of signedData under the embedded key. Empty input, bad Base64, a key rejected for
     * verification or a mismatch give false.
     */
    private fun verifySignature(signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false
        val key: PublicKey

        key = try {
            // Letters and digits of the stored key are masked; restore them before decoding
            val strPublicKey =
                listOf(
                    "511B1j96BgkqhkiGAwHB9QEF997C9Q89511BCg3C9QE9nEjnRVR2RTMmJpFetFy/EuGv2ax6FxdabiuP8QnC3kMJ5+hRsmmkex15XscYTpawV9ZslrVYLS4EmdwfcBMmSB",
                    "1t9ApqpvsnbR0OXwi6ADgAW0d3WShBRVuPNvb352pTUX3hFLIammKxRRSRZXeCQA697ZFZACU8c0wvZdy3OjW/8vnBy3AChSpW8A95bDz3PB4kAnWGGOK834vQjT549W59",
                    "MnyaXyR2iD7UFMUUOjWuTf1ByxNl0Xx2sSg1/yEcxKuBXVVq0coREd0Zs+r9JLYpX3l/Ux5vJokgpXjnqZq7HEzA573sFZEWWlioyAlcfovFdpfjwhQjw5jhfjhOaw1D9Q9B"
                ).map {
                    // An empty chunk makes the whole check return false. Each letter or digit goes
                    // through unmaskChar and is replaced only if the result is also a letter or
                    // digit; other characters such as '/' and '+' stay as they are.
                    if (it.isEmpty()) return false else it.map { ch ->
                        if (Character.isLetterOrDigit(ch)) {
                            val unmasked = unmaskChar(ch)
                            if (Character.isLetterOrDigit(unmasked)) unmasked else ch
                        } else ch
                    }.joinToString("")
                }.joinToString("")
            // The joined text is Base64-decoded as X.509 SubjectPublicKeyInfo for an RSA public
            // key. A key spec failure leaves this method as an IOException, and a missing
            // algorithm as a RuntimeException, rather than returning false.
            KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(strPublicKey, Base64.DEFAULT)))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException()
        }
        val sigBytes: ByteArray
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is treated
            // as an invalid signature.
            sigBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        try {
            Signature.getInstance("SHA1withRSA").apply {
                initVerify(key)
                update(signedData.toByteArray(Charsets.UTF_8))
                if (!verify(sigBytes)) return false
            }
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            return false
        } catch (e: SignatureException) {
            return false
        }

        return true
    }

    /**
     * Installing the no-op callback first means listeners that still fire after the connection
     * ends report to nobody.
     */
    fun dispose() {
        callback = ClearCallback
        billingClient.endConnection()
        job.cancel()
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // A null list is reported as code 0, whatever the response code.
        if (purchases == null) callback(0, null)
        else if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchases) {
                // Code 1 can fire once for each accepted purchase in the list.
                if (checkPurchase(purchase)) {
                    callback(1, null)
                    // Only unacknowledged purchases are acknowledged; a failed acknowledgement
                    // reports nothing.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { if (it.responseCode == BillingClient.BillingResponseCode.OK) callback(2, context.getString(R.string.premium_unlocked)) }
                    }
                }
            }
        } else callback(0, null)
    }

    // type: 0 = in-app purchase, 1 = subscription, 2 = query owned items and prices
    fun purchase(type: Int, host: MainScreenHost?, iaoFunc: (Int, String?) -> Unit) {
        // Stored first, so every later code, including those from onPurchasesUpdated, goes to the
        // function passed by the most recent call.
        callback = iaoFunc
        // When not ready, the action waits for setup, and a setup failure sends code 0 straight to
        // iaoFunc. A type other than 0, 1 or 2 does nothing in either branch.
        if (!billingClient.isReady) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) when (type) {
                        0 -> {
                            startPurchase(BillingClient.SkuType.INAPP, host)
                        }
                        1 -> {
                            startPurchase(BillingClient.SkuType.SUBS, host)
                        }
                        2 -> checkOwned()
                    } else {
                        iaoFunc(0, null)
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        } else when (type) {
            0 -> startPurchase(BillingClient.SkuType.INAPP, host)
            1 -> startPurchase(BillingClient.SkuType.SUBS, host)
            2 -> checkOwned()
        }
    }

    /**
     * XORs the character code with a fixed constant; applying it twice gives back the original
     * character.
     */
    private fun unmaskChar(ch: Char): Char = (ch.code xor 0x78).toChar()

    /**
     * Starts as a no-op, so results arriving before any purchase() call are dropped.
     */
    private var callback: (Int, String?) -> Unit = DefaultCallback

    private object DefaultCallback : (Int, String?) -> Unit {
        override fun invoke(p1: Int, p2: String?) {
        }
    }

    /**
     * Acts like DefaultCallback; dispose installs it so calls after disposal do nothing.
     */
    private object ClearCallback : (Int, String?) -> Unit {
        override fun invoke(p1: Int, p2: String?) = Unit
    }
}
