/*
 * Hands push messages straight to NotificationService.onMessageReceived, because no Firebase
 * server delivers them here, and reads what NotificationManager shows. When the data entry is a
 * complete JSON object, exactly one notification has to appear, and its tap intent must carry that
 * JSON as gameData. A missing data entry, malformed JSON or incomplete fields must post nothing.
 */
package com.ellarex.nativeplugins.notification

import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val service = Robolectric.setupService(NotificationService::class.java)
    private val posted get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pushMessage_showsStyledNotificationCarryingItsJson() {
        // The URLs are empty and the assertions run straight after the call without waiting, so
        // with no image to load the notification has to be posted synchronously.
        val json = """{"title":"Sale","message":"Half price","smallUrl":"","bigUrl":"","intentType":"shop"}"""
        service.onMessageReceived(RemoteMessage(mapOf("data" to json)))

        val n = posted.single()
        assertEquals("Sale", shadowOf(n).contentTitle)
        assertEquals("Half price", shadowOf(n).contentText)
        val gameData = shadowOf(n.contentIntent).savedIntent.getStringExtra("gameData")
        assertEquals("shop", JSONObject(gameData!!).getString("intentType"))
    }

    @Test
    fun pushMessage_missingOrMalformedData_showsNothing() {
        service.onMessageReceived(RemoteMessage(mapOf("other" to "x")))
        service.onMessageReceived(RemoteMessage(mapOf("data" to "{not json")))
        service.onMessageReceived(RemoteMessage(mapOf("data" to """{"title":"Sale"}""")))

        assertTrue(posted.isEmpty())
    }
}
