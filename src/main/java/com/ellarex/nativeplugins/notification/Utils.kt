/*
 * Supplies the constants and helpers the notification services share. These include the channel
 * the job service registers before posting, the extras key it reads the id from, and helpers for
 * background work, tap intents and rounded images.
 */
package com.ellarex.nativeplugins.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import java.util.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val ADMIN_CHANNEL_ID="admin_channel"

const val JOB_ID = 123;
/**
 * Extras key under which the job service expects the notification id.
 */
const val NOTIFICATION_ID = "notification-id";
const val NOTIFICATION = "notification";

 /**
  * Starts the callback on a new scope built from the given dispatcher; the scope is not kept, so
  * the caller has no handle to cancel or await it.
  */
 fun launch(context: CoroutineDispatcher, callBack: () -> Unit) {
    CoroutineScope(context).launch {
        callBack()
    }
}
fun createNotificationChannel(context: Context) {
    // Channels exist only from API 26; older versions skip creation entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name= "NotificationClass"
        val descriptionText="NotificationClass for added new file in sd card"
        val importance=NotificationManager.IMPORTANCE_HIGH
        val mChannel= NotificationChannel(ADMIN_CHANNEL_ID,name,importance)
        mChannel.setDescription(descriptionText)
        val notificationManager=context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(mChannel)
    }
}
/**
 * Wraps homeIntent in an immutable activity PendingIntent, or returns null if creation throws.
 */
fun getHomeIntentFromPackageName(context: Context, homeIntent: Intent): PendingIntent? {
    var pendingIntent: PendingIntent? = null
    try {

        val random = Random()
        // A request code from 0 to 999 keeps separate notifications from sharing one PendingIntent
        // in most cases. On a collision with an equal intent, FLAG_UPDATE_CURRENT replaces the
        // earlier extras.
        val intNotificationRandom = random.nextInt(1000)
        pendingIntent = PendingIntent.getActivity(
            context,
            intNotificationRandom,
            homeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )


    } catch (e: Exception) {
    }

    return pendingIntent
}



fun getRoundedBitmap(usedBitmap:Bitmap,cornerRadius:Float):Bitmap{
    val targetBitmap = Bitmap.createBitmap(usedBitmap.width, usedBitmap.height,Bitmap.Config.ARGB_8888)
    val canvas = Canvas(targetBitmap)
    val paint = Paint()
    val rect = RectF( 0F, 0F, usedBitmap.width.toFloat(), usedBitmap.height.toFloat())
    paint.isAntiAlias = true
    // Paints an opaque rounded rectangle as a mask. With SRC_IN, the bitmap drawn next keeps only
    // the pixels inside it, which leaves the corners transparent; a 100x100 image with radius 50
    // becomes a circle.
    canvas.drawRoundRect( rect,cornerRadius ,cornerRadius , paint)
    paint.xfermode = PorterDuffXfermode( PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(usedBitmap, 0F, 0F, paint)
    return targetBitmap
}
