/*
 * Tests the Notification plugin against Robolectric's NotificationManager, JobScheduler and shared
 * preferences. Image URLs point at a local HttpServer started before each test. It serves the app
 * icon's PNG for every path except /text, which gets plain text. Downloads finish off the main
 * thread, so tests poll with waitFor, which idles the main looper between checks. A scheduled
 * notification is followed through its stored preference values and job extras into
 * NotificationJobService, which runJob drives by hand through onStartJob.
 */
package com.ellarex.nativeplugins.notification

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ellarex.activity.MainActivity
import com.ellarex.nativeplugins.R
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val scheduler = context.getSystemService(JobScheduler::class.java)
    /**
     * Scheduled notifications keep their title, message and intent here, and the tests expect the
     * job to erase them once it posts.
     */
    private val prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE)
    private lateinit var server: HttpServer
    private lateinit var imageUrl: String

    @Before
    fun serveImage() {
        // The path is relative to the working directory, so tests must run from the module folder
        // that holds src.
        val png = File("src/main/res/drawable/app_icon.png").readBytes()
        // Port 0 takes any free port and backlog 0 leaves the system default; the port actually
        // used is read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/text") "not an image".toByteArray() else png
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        imageUrl = "http://127.0.0.1:${server.address.port}/image.png"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun waitFor(done: () -> Boolean) {
        // After 10 seconds it gives up without failing, so the assertions that follow report what
        // is still missing.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // In Robolectric's paused looper mode, tasks posted to the main looper from other
            // threads run only when the test idles it, so any post made that way needs this step.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun posted() = shadowOf(manager).allNotifications

    private fun launchIntent(n: android.app.Notification) = shadowOf(n.contentIntent).savedIntent

    private fun image(views: View, id: Int) = (views.findViewById<ImageView>(id).drawable as BitmapDrawable?)?.bitmap

    private fun apply(n: android.app.Notification, big: Boolean) =
        (if (big) n.bigContentView else n.contentView).apply(context, FrameLayout(context))

    /**
     * A custom notification counts as finished only when both images are set: the small icon in
     * the collapsed view and the picture in the expanded one.
     */
    private fun customImagesArrived() = posted().isNotEmpty() &&
        image(apply(posted()[0], false), R.id.small_icon) != null && image(apply(posted()[0], true), R.id.notification_img) != null

    /**
     * Binds a socket with backlog 1 and closes it at once, which frees the port with nothing
     * listening on it. Unless something else takes the port in the meantime, a connection to it is
     * refused.
     */
    private fun unansweredUrl() = "http://127.0.0.1:" + ServerSocket(0, 1, null).use { it.localPort } + "/image.png"

    @Test
    fun showDefaultNotification_postsOnAdminChannelAndOpensLauncher() {
        Notification(context).showDefaultNotification("Title", "Message")

        assertNotNull(manager.getNotificationChannel(ADMIN_CHANNEL_ID))
        val n = posted().single()
        assertEquals("Title", shadowOf(n).contentTitle)
        assertEquals("Message", shadowOf(n).contentText)
        assertEquals(R.drawable.favicon, n.smallIcon.resId)
        assertTrue(n.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        val intent = launchIntent(n)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The default is true, so the test fails when the extra is missing rather than passing by
        // accident.
        assertFalse(intent.getBooleanExtra("fromFirebase", true))
    }

    @Test
    fun showCustomNotification_putsDownloadedImagesIntoCustomViews() {
        Notification(context).showCustomNotification("Title", "Message", imageUrl, imageUrl)
        waitFor(::customImagesArrived)

        val n = posted().single()
        val collapsed = apply(n, false)
        val expanded = apply(n, true)
        assertEquals(R.layout.custom_collapse_notification, n.contentView.layoutId)
        assertEquals(R.layout.custom_expanded_notification, n.bigContentView.layoutId)
        assertEquals("Title", collapsed.findViewById<TextView>(R.id.m_title).text)
        assertEquals("Message", expanded.findViewById<TextView>(R.id.m_body).text)
        assertNotNull(image(collapsed, R.id.small_icon))
        assertNotNull(image(expanded, R.id.notification_img))
    }

    @Test
    fun showCustomNotificationWithData_carriesGameData() {
        val data = NotificationData("Title", "Message", imageUrl, imageUrl, "open")
        Notification(context).showCustomNotification(data, "{\"level\":3}")
        waitFor(::customImagesArrived)

        val n = posted().single()
        assertEquals("Title", apply(n, true).findViewById<TextView>(R.id.m_title).text)
        val intent = launchIntent(n)
        assertEquals("{\"level\":3}", intent.getStringExtra("gameData"))
        // The default is false here, the opposite of the test above, so only an extra explicitly
        // set to true passes.
        assertTrue(intent.getBooleanExtra("fromFirebase", false))
    }

    @Test
    fun customNotifications_urlsThatNeverAnswer_postNothing() {
        val url = unansweredUrl()
        Notification(context).showCustomNotification("Title", "Message", url, url)
        Notification(context).showCustomStyledNotification(NotificationData("T", "M", url, url, ""), "{}")
        // Each of the two notifications tries two downloads, so the wait expects two lines under
        // the tag Download Fail and two under Download Fail-.
        waitFor { ShadowLog.getLogsForTag("Download Fail").size == 2 && ShadowLog.getLogsForTag("Download Fail-").size == 2 }

        assertEquals(2, ShadowLog.getLogsForTag("Download Fail-").size)
        // Both notifications depend on their downloads, so failed downloads must leave nothing
        // posted.
        assertTrue(posted().isEmpty())
    }

    @Test
    fun showCustomNotificationWithData_undecodableSmallIcon_failsThatDownloadOnly() {
        ShadowBitmapFactory.setAllowInvalidImageData(false) // decode as a device does: text gives null
        val textUrl = imageUrl.replace("/image.png", "/text")
        Notification(context).showCustomNotification(NotificationData("Title", "Message", textUrl, imageUrl, "open"), "{}")
        // Waits for both the log line of the failed small icon and the post, because the picture's
        // download still succeeds.
        waitFor { ShadowLog.getLogsForTag("Download Fail-").isNotEmpty() && posted().isNotEmpty() }

        assertEquals(1, ShadowLog.getLogsForTag("Download Fail-").size)
        assertNull(image(apply(posted().single(), false), R.id.small_icon))
        assertNotNull(image(apply(posted().single(), true), R.id.notification_img))
    }

    @Test
    fun showCustomStyledNotification_downloadsBigPictureAndLargeIcon() {
        Notification(context).showCustomStyledNotification(NotificationData("Title", "Message", imageUrl, imageUrl, ""), "{}")
        // The large icon and EXTRA_PICTURE both come from downloads, so the wait covers each of
        // them.
        waitFor { posted().isNotEmpty() && posted()[0].getLargeIcon() != null && posted()[0].extras.containsKey(android.app.Notification.EXTRA_PICTURE) }

        val n = posted().single()
        assertEquals("Title", shadowOf(n).contentTitle)
        assertNotNull(n.getLargeIcon())
        assertTrue(n.extras.containsKey(android.app.Notification.EXTRA_PICTURE))
    }

    @Test
    fun showCustomStyledNotification_emptyUrls_postsAppIconAtOnce() {
        Notification(context).showCustomStyledNotification(NotificationData("Title", "Message", "", "", ""), "{}")

        // There is no waitFor: with empty URLs the post has to happen during the call itself.
        val n = posted().single()
        assertNotNull(n.getLargeIcon())
        assertFalse(n.extras.containsKey(android.app.Notification.EXTRA_PICTURE))
    }

    private fun runJob(jobId: Int, extras: PersistableBundle) {
        val service = Robolectric.setupService(NotificationJobService::class.java)
        // JobParameters is built from its hidden constructor. Only the job id and the extras carry
        // values; the other arguments are null, 0 or false.
        service.onStartJob(JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null))
    }

    @Test
    fun scheduleNotification_schedulesJobThatPostsStoredNotification() {
        Notification(context).scheduleNotification("Title", "Message", "daily", 42, 60000)

        val job = scheduler.getPendingJob(42)!!
        assertEquals(42, job.extras.getInt(NOTIFICATION_ID))
        assertEquals(60000, job.minLatencyMillis)
        // 65000 is the 60000 ms delay plus 5000, so the job may run at most five seconds after it
        // first becomes eligible.
        assertEquals(65000, job.maxExecutionDelayMillis)
        // Values are stored under the field name followed by the id, so id 42 gives title42,
        // message42 and intent42.
        assertEquals("Title", prefs.getString("title42", null))

        runJob(job.id, job.extras)

        val n = shadowOf(manager).getNotification(42)
        assertEquals("Title", shadowOf(n).contentTitle)
        assertEquals("Message", shadowOf(n).contentText)
        // The intent string serves as both the key and the value of the extra, so scheduling with
        // daily expects an extra named daily holding daily.
        assertEquals("daily", launchIntent(n).getStringExtra("daily"))
        assertFalse(prefs.contains("title42") || prefs.contains("message42") || prefs.contains("intent42"))
    }

    @Test
    fun scheduleNotification_idMinusOne_usesOneRandomIdForValuesAndJob() {
        Notification(context).scheduleNotification("Title", "Message", "daily", -1, 1000)

        val job = scheduler.allPendingJobs.single()
        // -1 asks for a random id. The test expects it to fall between 0 and 59999 and to be the
        // same number for the job id, the extras id and the preference keys.
        assertTrue(job.id in 0 until 60000)
        assertEquals(job.id, job.extras.getInt(NOTIFICATION_ID))
        assertEquals("Message", prefs.getString("message${job.id}", null))
    }

    @Test
    fun jobWhoseExtrasIdDiffers_postsNothingAndKeepsValues() {
        Notification(context).scheduleNotification("Title", "Message", "daily", 7, 1000)

        // Job id 8 runs with extras that hold 7. This mismatch must post nothing and leave the
        // stored values for id 7 in place.
        runJob(8, scheduler.getPendingJob(7)!!.extras)

        assertTrue(posted().isEmpty())
        assertEquals("Title", prefs.getString("title7", null))
    }

    @Test
    fun cancelScheduleNotification_removesPendingJob() {
        val notification = Notification(context)
        notification.scheduleNotification("Title", "Message", "daily", 9, 1000)
        notification.scheduleNotification("Other", "Message", "daily", 10, 1000)

        notification.cancelScheduleNotification(9)

        assertNull(scheduler.getPendingJob(9))
        assertNotNull(scheduler.getPendingJob(10))
    }

    @Test
    fun clearShowingNotifications_leavesNoneShowing() {
        val notification = Notification(context)
        notification.showDefaultNotification("One", "Message")
        notification.showDefaultNotification("Two", "Message")

        notification.clearShowingNotifications(context)

        assertTrue(posted().isEmpty())
    }

    @Test
    fun subscribeTopic_recordsTopicAndBlankTopicFails() {
        val notification = Notification(context)
        notification.subscribeTopic("news")
        // subscribeToTopic gives a blank topic a failed Task, and that Task calls its listener at
        // once, so both Topic log lines exist before the assertions run.
        notification.subscribeTopic("")

        assertTrue("news" in FirebaseMessaging.getInstance().subscribedTopics)
        assertEquals(listOf("Subscribed", "Subscribe failed"), ShadowLog.getLogsForTag("Topic").map { it.msg })
    }
}
