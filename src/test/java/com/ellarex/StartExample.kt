/*
 * Runs one scripted session from start to end. The activity is built and resumed, one notification
 * is posted and another scheduled, and a text share opens the chooser, which is then handed a
 * RESULT_OK. Afterwards the test reads Robolectric's records of posted notifications, pending jobs
 * and log lines tagged Unity, and prints them. It asserts nothing, so it fails only when a call
 * throws.
 */
package com.ellarex

import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import com.ellarex.activity.MainActivity
import com.ellarex.nativeplugins.notification.Notification
import com.ellarex.nativeplugins.share.IShareResult
import com.ellarex.nativeplugins.share.ShareManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: Robolectric plays Android and starts MainActivity from the manifest, then this makes
 * the calls that Unity's C# scripts make, and prints what Android shows and what Unity is told.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.localClassName}, resumed: ${activity.isResumed}")

        val notification = Notification(activity)
        notification.showDefaultNotification("Daily reward", "Your chest is ready")
        // NotificationTest expects this to become a pending job with id 77 and a minimum latency
        // of 60000 ms, which the job loop below prints.
        notification.scheduleNotification("Come back", "Lives are full again", "lives", 77, 60000)
        ShareManager(activity).shareText(object : IShareResult {
            override fun onShareCompleted(result: Int, shareTarget: String) = println("share result: $result $shareTarget")
        }, "My game", "Beat my score", "https://example.com", 7)

        // The chooser start recorded by shareText is taken here, so the share has to come first;
        // receiveResult needs that same intent to route RESULT_OK back to the activity.
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser wraps the actual send intent in EXTRA_INTENT, and this typed overload of
        // getParcelableExtra needs API 33 or later.
        val shared = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("chooser ${chooser.intent.action} for ${shared.action} ${shared.type} ${shared.extras}")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)

        for (n in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${shadowOf(n).contentTitle} / ${shadowOf(n).contentText}")
        }
        for (job in activity.getSystemService(JobScheduler::class.java).allPendingJobs) {
            println("scheduled job ${job.id} in ${job.minLatencyMillis} ms")
        }
        ShadowLog.getLogsForTag("Unity").forEach { println("Unity heard: ${it.msg}") }
    }
}
