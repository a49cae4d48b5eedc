/*
 * Receives push messages and turns their data payload into a shown notification. The data map must
 * carry a "data" entry holding a JSON object string with five string fields. These are parsed into
 * NotificationData, and the parsed payload and the JSON text are both handed to Notification for
 * display. Messages with an empty data map are ignored, and token refreshes only reach the
 * superclass.
 */
package com.ellarex.nativeplugins.notification

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class NotificationService:FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            var notificationPayload:NotificationData
            var jsonObject : JSONObject?=null
            try {
                Log.d("landing_value","data reached")
                // A missing "data" entry throws here and, like any absent field below, ends
                // handling without showing anything.
                val data=remoteMessage.data["data"]!!
                 jsonObject = JSONObject(data)
                val title = jsonObject.getString("title")
                val message = jsonObject.getString("message")
                val small_url = jsonObject.getString("smallUrl")
                val big_url = jsonObject.getString("bigUrl")
                val intent_type = jsonObject.getString("intentType")
                    notificationPayload = NotificationData(
                        title,
                       message,
                       small_url,
                       big_url,
                       intent_type)
            }catch (e:Exception){
                print(e)
                return
            }
            try {
            val utils = Notification(this)
                // Passes the full JSON text alongside the parsed fields; display errors are caught
                // so the service keeps running.
                utils.showCustomStyledNotification(notificationPayload,jsonObject.toString())

            } catch (e: Exception) {
                print(e)
            }
        }
    }


    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }


}
