/*
 * Extension functions on MainModel that run user actions through the host activity: a timed in-app
 * review prompt, a share chooser and opening a URL. The review schedule lives in prefs as an
 * absolute time in milliseconds. Every action reaches the activity through host, so when host or
 * its activity is null, nothing is started.
 */
package app.drive

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.google.android.play.core.review.ReviewManagerFactory

fun MainModel.procReview() {

    val now = System.currentTimeMillis()
    val nextReviewMillis = prefs.getLong(NEXT_REVIEW_MILLIS, -1L)

    // The first call only schedules a prompt one day ahead. For example, now = 1,000 stores
    // 86,401,000.
    if (nextReviewMillis == -1L) {  // First time
        prefs.edit().putLong(NEXT_REVIEW_MILLIS, now + ONE_DAY_MILLIS).apply()

    } else if (now > nextReviewMillis) {
        // This branch is reached only once the stored time has passed. Until the write below
        // succeeds, every later call requests the flow again.
        val manager = ReviewManagerFactory.create(app.applicationContext)

        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val activity = host?.activity ?: return@addOnCompleteListener

                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener {
                    // The next prompt is set 30 days after the time this call began, and only once
                    // the launched flow completes. If the request fails or there is no activity,
                    // nothing is stored.
                    prefs.edit().putLong(NEXT_REVIEW_MILLIS, now + MONTH_MILLIS).apply()
                }
            }
        }
    }
}

fun MainModel.shareApp(title: String, details: String) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, details)

    }
    try {
        host?.activity?.startActivity(Intent.createChooser(shareIntent, "Share App"))
    } catch (e: ActivityNotFoundException) {
        // When no app can handle the share chooser, the error is printed and nothing else happens.
        e.printStackTrace()
    }
}

fun MainModel.openUrl(urlString: String) {

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))

    try {
        host?.activity?.startActivity(intent)

    } catch (e: Exception) {
        // Any failure to start the view intent, such as having no app for the URI, is printed and
        // swallowed.
        e.printStackTrace()
    }
}

private const val ONE_DAY_MILLIS = 86400_000L
/**
 * This is 30 days, or 2,592,000,000 ms.
 */
private const val MONTH_MILLIS = 30 * ONE_DAY_MILLIS

private const val NEXT_REVIEW_MILLIS = "app_next_review_millis_key"
