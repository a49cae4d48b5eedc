/*
 * Checks MainActivity as the launcher. Each test starts it from the package's launch intent and
 * learns what reached the game from log lines tagged Unity, which UnityPlayer.UnitySendMessage
 * writes. Every new intent has to be reported to Unity. Only an intent carrying google.message_id
 * is also handed to MessageForwardingService and replaces the activity's intent. A chooser result
 * has to reach Unity as its request code and result code.
 */
package com.ellarex.activity

import android.app.Activity
import android.content.Intent
import com.ellarex.nativeplugins.share.IShareResult
import com.ellarex.nativeplugins.share.ShareManager
import com.google.firebase.messaging.MessageForwardingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is null when the manifest declares no launcher activity, and then every test fails
     * while the class is being set up.
     */
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()

    private fun unityHeard() = ShadowLog.getLogsForTag("Unity").map { it.msg }

    @Test
    fun start_resumesLauncherActivity() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(activity.isResumed)
    }

    @Test
    fun newIntentWithMessageId_isReportedForwardedAndKept() {
        val tapped = Intent().putExtra("google.message_id", "m1").putExtra("gameData", "{}")
        controller.newIntent(tapped)

        assertEquals(listOf("NativePlugins.NotificationIntent(\"intent\")"), unityHeard())
        val forwarded = shadowOf(app).nextStartedService
        assertEquals(MessageForwardingService::class.java.name, forwarded.component!!.className)
        // MessageForwardingService.enqueueWork only starts the service with the intent it is
        // given, so the started intent is exactly what MainActivity passed on.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
        assertEquals("m1", forwarded.getStringExtra("google.message_id"))
        assertSame(tapped, activity.intent)
    }

    @Test
    fun newIntentWithoutExtras_isOnlyReported() {
        controller.newIntent(Intent())

        assertEquals(listOf("NativePlugins.NotificationIntent(\"intent\")"), unityHeard())
        assertNull(shadowOf(app).nextStartedService)
        assertSame(launch, activity.intent)
    }

    @Test
    fun activityResultOfShareChooser_isReportedToUnity() {
        ShareManager(activity).shareText(object : IShareResult {
            override fun onShareCompleted(result: Int, shareTarget: String) {}
        }, "Title", "Body", "https://example.com", 7)
        val chooser = shadowOf(activity).nextStartedActivityForResult

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)

        assertEquals(7, chooser.requestCode)
        // -1 is Activity.RESULT_OK, so the message is the request code 7, a comma, and then the
        // result code.
        assertEquals(listOf("NativePlugins.OnActivityResult(\"7,-1\")"), unityHeard())
    }
}
