/*
 * Checks ShareManager against a resumed MainActivity. Each share must start an ACTION_CHOOSER for
 * a result, wrapping an ACTION_SEND. Results reach IShareResult, and heard collects each one as a
 * result code and share target. The expected codes are 3 with an empty target once the chooser
 * opens, 1 with the flattened component once an app is picked, and 0 when the file can't be
 * shared. A pick is imitated by firing the chooser's result IntentSender.
 */
package com.ellarex.nativeplugins.share

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.ellarex.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val heard = mutableListOf<Pair<Int, String>>()
    private val result = object : IShareResult {
        override fun onShareCompleted(result: Int, shareTarget: String) {
            heard += result to shareTarget
        }
    }

    private fun chooser() = shadowOf(activity).nextStartedActivityForResult

    private fun shared(chooser: Intent) = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun shareText_opensChooserAndReportsPickedApp() {
        ShareManager(activity).shareText(result, "Title", "Body", "https://example.com", 5)

        val started = chooser()
        assertEquals(5, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val send = shared(started.intent)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Body https://example.com", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(3 to ""), heard)

        val picked = ComponentName("com.example.chat", "com.example.chat.ShareActivity")
        // This is the IntentSender the chooser fires when an app is picked; sending it with
        // EXTRA_CHOSEN_COMPONENT imitates that pick.
        val sender = started.intent.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER", IntentSender::class.java)!!
        sender.sendIntent(activity, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked), null, null)
        // Idles the main looper so the delivery from the sender has run before heard is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(3 to "", 1 to picked.flattenToString()), heard)
    }

    @Test
    fun shareImageAndText_sharesProviderUriWithReadGrant_andFailsOutsideItsRoots() {
        // FileProvider caches its roots once a process, and each test has its own files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The file sits inside filesDir, which the provider's roots are expected to cover, and one
        // byte is enough because nothing reads it.
        val image = File(activity.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1)) }
        ShareManager(activity).shareImageAndText(result, image.path, "Title", "Body", "https://example.com", 6)

        val send = shared(chooser().intent)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The authority is the package name plus .provider, which the manifest's provider has to
        // declare for the URI to resolve.
        assertEquals(activity.packageName + ".provider", uri.authority)
        assertEquals("image/*", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf(3 to ""), heard)

        // /proc lies outside every root of the provider, so no content URI can be made for this
        // file; the failure is reported as 0 and no chooser starts.
        ShareManager(activity).shareImageAndText(result, "/proc/outside.png", "Title", "Body", "", 6)

        assertEquals(listOf(3 to "", 0 to ""), heard)
        assertNull(chooser())
    }

    @Test
    fun shareText_withoutActivity_reportsOpeningButOpensNothing() {
        // With a null activity, opening is still reported as 3, yet nothing can be started.
        ShareManager(null).shareText(result, "Title", "Body", "", 5)

        assertEquals(listOf(3 to ""), heard)
        assertNull(chooser())
    }
}
