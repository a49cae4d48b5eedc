/*
 * Builds and posts Android notifications for the host app, either at once or later through
 * JobScheduler. Each show method first creates the channel. It then builds a launch intent for the
 * app's own package and wraps it in a pending intent and a NotificationCompat builder on
 * ADMIN_CHANNEL_ID. The custom variants fetch images on background threads with retries. Each
 * successful download hops back to the main thread, updates the shared builder or RemoteViews and
 * re-posts under the same random id. Scheduling stores the title, message and intent in
 * UserPreference under id-suffixed keys and registers a job with that id; getNotification reads
 * those values back, and clearNotificationFromPref and cancelScheduleNotification undo the two
 * halves.
 */
package com.ellarex.nativeplugins.notification

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.ellarex.nativeplugins.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

/**
 * The context supplies the package name, resources and system services for every call; the screen
 * size is read once, when the object is created.
 */
class Notification(private val context: Context) {

    /**
     * Set in init, but public and nullable, so every use goes through ?. and does nothing if a
     * caller sets it to null.
     */
    var userPreference: UserPreference? = null
    /**
     * Key of a boolean extra on launch intents: true for intents from intentMainActivity, false
     * for those from either intentOpenMainActivity overload.
     */
    private val fromFirebase = "fromFirebase"
    /**
     * System display width in pixels, used as the target width of big images; for example, 1080
     * scales a 540x300 image to 1080x600.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels

    init {
        userPreference = UserPreference(context)
    }

    /**
     * Delegates to the package-level function; each show method calls either this or that function
     * before posting, so the channel exists on every path.
     */
    fun createNotificationChannel() {
        com.ellarex.nativeplugins.notification.createNotificationChannel(context)
    }

    /**
     * Posts a plain title and message notification at once, with no image download. The id is
     * random in 0..59999, and posting with an id that is already showing replaces that
     * notification. The launch intent carries fromFirebase=false, and the !! throws if the package
     * has no launch intent.
     */
    fun showDefaultNotification(
        title: String,
        message: String
    ) {
        createNotificationChannel()
        val notificationId = Random().nextInt(60000)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = intentOpenMainActivity(
            context = context,
            packageName = context.packageName
        )!!
        val pendingIntent = getHomeIntentFromPackageName(context, intent)
        val builder =
            NotificationCompat.Builder(context, ADMIN_CHANNEL_ID).setSmallIcon(R.drawable.favicon)
                .setContentTitle(title).setContentText(message)
                .setContentIntent(pendingIntent).setSound(notificationSound).setAutoCancel(true)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
        Log.d("asd", title + message)
    }

    /**
     * Builds the notification for a scheduled id without posting it. deepLink is added to the
     * launch intent as an extra.
     */
    private fun createDefaultNotification(
        NOTIFICATION_TITLE: String?,
        NOTIFICATION_MESSAGE: String?, deepLink: String
    ):android.app.Notification {

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = intentOpenMainActivity(
            context = context,
            packageName = context.packageName, deepLink
        )!!
        val pendingIntent = getHomeIntentFromPackageName(context, intent)
        return NotificationCompat.Builder(context, ADMIN_CHANNEL_ID).setSmallIcon(R.drawable.favicon)
                .setContentTitle(NOTIFICATION_TITLE).setContentText(NOTIFICATION_MESSAGE)
                .setContentIntent(pendingIntent).setSound(notificationSound).setAutoCancel(true).build()
    }

    /**
     * Random id in 0..59999, used by scheduleNotification when the caller passes -1.
     */
    private fun notificationId(): Int {
        return Random().nextInt(60000)
    }

    /**
     * The cast is to a nullable type, so a null service lookup gives null instead of throwing.
     */
    private fun getNotificationManager():NotificationManager?{
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    }

    /**
     * Shows collapsed and expanded custom layouts with the given text, then fills their image
     * views as downloads finish. Nothing is posted until one download succeeds: the first success
     * posts the notification, and the second re-posts it under the same id with both images. If
     * both downloads fail after their retries, only log lines remain.
     */
    fun showCustomNotification(
        title: String,
        message: String,
        smallIconUrl: String,
        bigIconUrl: String
    ) {
        createNotificationChannel(context)

        val notificationId = Random().nextInt(60000)

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // expanded is the big content view and collapsed the normal one; the builder keeps
        // references to both, so images set later by the callbacks appear in the next build().
        val expanded = RemoteViews(context.packageName, R.layout.custom_expanded_notification)

        expanded.setTextViewText(R.id.m_title, title)
        expanded.setTextViewText(R.id.m_body, message)
        val collapsed = RemoteViews(context.packageName, R.layout.custom_collapse_notification)
        collapsed.setTextViewText(R.id.m_title, title)
        collapsed.setTextViewText(R.id.m_body, message)
        val intent = intentOpenMainActivity(
            context = context,
            packageName = context.packageName
        )!!
        val pendingIntent = getHomeIntentFromPackageName(context, intent)

        val builder =
            NotificationCompat.Builder(context, ADMIN_CHANNEL_ID).setSmallIcon(R.drawable.favicon)
                .setContentTitle("NOTIFICATION_TITLE").setContentText("CONTENT_TEXT")
                .setAutoCancel(true).setContentIntent(pendingIntent)
                .setCustomContentView(collapsed).setCustomBigContentView(expanded)
                .setSound(notificationSound).setStyle(NotificationCompat.DecoratedCustomViewStyle())

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both callbacks run on the main thread through the downloader's handler, so the two
        // downloads never change the views or the builder at the same time.
        downloadImageBig(
            bigIconUrl,
            5,
            screenWidth,
            successCallback = { downloadedBitmap ->
                expanded.setImageViewBitmap(R.id.notification_img, downloadedBitmap)
                notificationManager.notify(notificationId, builder.build())
            },
            failureCallback = { exception ->
                Log.d("Download Fail", exception.toString())

            }
        )

        downloadImageSmall(
            smallIconUrl,
            5,
            successCallback = { downloadedBitmap ->
                collapsed.setImageViewBitmap(R.id.small_icon, downloadedBitmap)
                notificationManager.notify(notificationId, builder.build())

            },
            failureCallback = { exception ->
                Log.d("Download Fail", exception.toString())

            }
        )
    }

    /**
     * Follows the same flow as the other overload, but the text comes from notificationData and
     * the launch intent carries gameData with fromFirebase=true. Downloaded images pass through
     * getRoundedBitmap before they are set: 30f for the big image, 20f for the small one.
     */
    fun showCustomNotification(notificationData: NotificationData, gameData: String) {
        createNotificationChannel(context)
        val notificationId = Random().nextInt(60000)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val contentView = RemoteViews(context.packageName, R.layout.custom_expanded_notification)
        contentView.setTextViewText(R.id.m_title, notificationData.title)
        contentView.setTextViewText(R.id.m_body, notificationData.message)
        val smallView = RemoteViews(context.packageName, R.layout.custom_collapse_notification)
        smallView.setTextViewText(R.id.m_title, notificationData.title)
        smallView.setTextViewText(R.id.m_body, notificationData.message)

        val notificationIntent =
            intentMainActivity(context = context, packageName = context.packageName, gameData)!!
        val pendingIntent = getHomeIntentFromPackageName(context, notificationIntent)

        val defaultNotificationBuilder =
            NotificationCompat.Builder(context, ADMIN_CHANNEL_ID).setSmallIcon(R.drawable.favicon)
                .setContentTitle(notificationData.title).setContentText(notificationData.message)
                .setAutoCancel(true).setContentIntent(pendingIntent)
                .setCustomContentView(smallView).setCustomBigContentView(contentView)
                .setSound(defaultSoundUri).setStyle(NotificationCompat.DecoratedCustomViewStyle())

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        downloadImageBig(
            notificationData.bigUrl,
            5,
            screenWidth,
            successCallback = { downloadedBitmap ->
                val roundBitmap = getRoundedBitmap(downloadedBitmap!!, 30f)
                contentView.setImageViewBitmap(R.id.notification_img, roundBitmap)

                notificationManager.notify(notificationId, defaultNotificationBuilder.build())

            },
            failureCallback = { exception ->
                Log.d("Download Fail-", exception.toString())

            }
        )

        downloadImageSmall(
            notificationData.smallUrl,
            5,
            successCallback = { downloadedBitmap ->
               val roundBitmap = getRoundedBitmap(downloadedBitmap!!, 20f)
                smallView.setImageViewBitmap(R.id.small_icon, roundBitmap)
                notificationManager.notify(notificationId, defaultNotificationBuilder.build())

            },
            failureCallback = { exception ->
                Log.d("Download Fail-", exception.toString())

            }
        )
    }
    /**
     * Uses the standard template instead of RemoteViews: the small image becomes the large icon
     * and the big image a BigPictureStyle. Both go onto one shared builder, so whichever update
     * posts last includes everything set before it.
     */
    fun showCustomStyledNotification(notificationData: NotificationData,gameData: String){
        createNotificationChannel(context)
        val notificationId = Random().nextInt(60000)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationIntent =
            intentMainActivity(context = context, packageName = context.packageName, gameData)!!
        val pendingIntent = getHomeIntentFromPackageName(context, notificationIntent)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Hold the latest rounded images; each callback assigns its own and applies it to the
        // builder before notifying.
        var currentBitmapBig:Bitmap? = null
        var currentBitmapSmall:Bitmap? = null
        val defaultNotificationBuilder =
            NotificationCompat.Builder(context, ADMIN_CHANNEL_ID).setSmallIcon(R.drawable.favicon)
                .setContentTitle(notificationData.title).setContentText(notificationData.message)
                .setAutoCancel(true).setContentIntent(pendingIntent)
               .setSound(defaultSoundUri)

        // An empty bigUrl starts no download, so the notification never gets a BigPictureStyle.
        if(notificationData.bigUrl.isNotEmpty()){
            downloadImageBig(
                notificationData.bigUrl,
                5,
                screenWidth,
                successCallback = { downloadedBitmap ->
                    val roundBitmap = getRoundedBitmap(downloadedBitmap!!, 30f)
                    currentBitmapBig = roundBitmap
                    defaultNotificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(currentBitmapBig))
                    notificationManager.notify(notificationId, defaultNotificationBuilder.build())

                },
                failureCallback = { exception ->
                    Log.d("Download Fail-", exception.toString())

                }
            )
        }


        // With no small URL the app icon is used and the notification posts immediately; a later
        // big-image success then re-posts it with the picture added.
        if (notificationData.smallUrl.isEmpty()){
            val defaultImage =  BitmapFactory.decodeResource(context.resources, R.drawable.app_icon)
            defaultNotificationBuilder.setLargeIcon(defaultImage)
            notificationManager.notify(notificationId, defaultNotificationBuilder.build())
        }
        else{
            downloadImageSmall(
                notificationData.smallUrl,
                5,
                successCallback = { downloadedBitmap ->
                    val roundBitmap = getRoundedBitmap(downloadedBitmap!!, 20f)
                    currentBitmapSmall = roundBitmap
                    defaultNotificationBuilder.setLargeIcon(currentBitmapSmall)
                    notificationManager.notify(notificationId, defaultNotificationBuilder.build())
                },
                failureCallback = { exception ->
                    Log.d("Download Fail-", exception.toString())

                }
            )
        }

    }


    /**
     * Fetches and decodes an image on a new thread, retrying up to maxRetries times, so 5 allows
     * at most 6 attempts. Results and failures are always posted to the main looper, never
     * delivered on the worker thread.
     */
    private fun downloadImageSmall(
        imageUrl: String,
        maxRetries: Int,
        successCallback: (Bitmap?) -> Unit,
        failureCallback: (Exception) -> Unit
    ) {
        val handler =
            Handler(Looper.getMainLooper()) // Create a handler to post the result to the main thread
        // Captured by every attempt; each retry starts a new thread from inside the failed one, so
        // attempts run one after another and the counter is never touched concurrently.
        var retryCount = 0

        fun download() {
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL(imageUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connect()
                    val inputStream = connection.inputStream
                    // decodeStream returns null for undecodable data, which fails this attempt.
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                        ?: throw IOException("Undecodable image")
                    connection.disconnect()
                    handler.post { successCallback(bitmap) }
                } catch (e: Exception) {
                    // connection is null if the failure came before openConnection, hence the safe
                    // call.
                    connection?.disconnect()
                    // With maxRetries 5, failures at retryCount 0 to 4 retry, and the sixth
                    // failure, at retryCount 5, reports its own exception.
                    if (retryCount < maxRetries) {
                        retryCount++
                        download()
                    } else {
                        handler.post { failureCallback(e) }
                    }
                }
            }.start()
        }

        download()
    }

    /**
     * Uses the same retry and threading scheme as downloadImageSmall, but reads the whole body
     * into memory before decoding and scales the result to width.
     */
    private fun downloadImageBig(
        imageUrl: String,
        maxRetries: Int,
        width: Int,
        successCallback: (Bitmap?) -> Unit,
        failureCallback: (Exception) -> Unit
    ) {
        val handler =
            Handler(Looper.getMainLooper()) // Create a handler to post the result to the main thread
        var retryCount = 0

        fun download() {
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL(imageUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connect()
                    val inputStream = connection.inputStream
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    // Copies the stream in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead)
                    }
                    val byteArray = byteArrayOutputStream.toByteArray()
                    // If the bytes don't decode, bitmap is null and bitmap.width below throws,
                    // which the catch treats as a failed attempt.
                    val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    connection.disconnect()

                    // Scale the bitmap to the target width, keeping the aspect ratio
                    val scaleFactor = width.toFloat() / bitmap.width
                    val scaledWidth = width
                    // The height is truncated by toInt: width 1080 with a 700x500 image gives a
                    // factor of about 1.543 and a height of 771.4, stored as 771.
                    val scaledHeight = (bitmap.height * scaleFactor).toInt()

                    val scaledBitmap =
                        Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
                    handler.post { successCallback(scaledBitmap) }
                } catch (e: Exception) {
                    connection?.disconnect()
                    if (retryCount < maxRetries) {
                        retryCount++
                        download()
                    } else {
                        handler.post { failureCallback(e) }
                    }
                }
            }.start()
        }

        download()
    }

    /**
     * Returns the launch intent with CLEAR_TOP, fromFirebase=true and gameData under the
     * "gameData" key; returns null when the package has no launch intent, which the callers' !!
     * turns into an exception.
     */
    private fun intentMainActivity(context: Context, packageName: String, gameData:String): Intent? {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(fromFirebase, true)
            intent.putExtra("gameData", gameData)
            return intent
        }
        return null
    }


    /**
     * Same as intentMainActivity, but marks fromFirebase false and adds no payload.
     */
    private fun intentOpenMainActivity(context: Context, packageName: String): Intent? {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(fromFirebase, false)
            return intent
        }
        return null
    }

    /**
     * Adds the deepLink string as an extra whose key and value are both that string.
     */
    private fun intentOpenMainActivity(context: Context, packageName: String, deepLink:String): Intent? {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra(fromFirebase, false)
            intent.putExtra(deepLink, deepLink)
            return intent
        }
        return null
    }


    /**
     * Removes every notification this app has posted, not only ones from this instance; scheduled
     * jobs are untouched.
     */
    fun clearShowingNotifications(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancelAll()
    }

    /**
     * Cancels the pending job whose job id equals notificationId; the stored title, message and
     * intent stay until clearNotificationFromPref is called.
     */
    fun cancelScheduleNotification(notificationId: Int){
        cancelJob(context,notificationId)
    }

    /**
     * Subscription completes asynchronously and the listener only logs the outcome; exceptions
     * thrown while starting it are swallowed, so the caller gets no result either way.
     */
    fun subscribeTopic(topic: String) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
                var msg = "Subscribed"
                if (!task.isSuccessful) {
                    msg = "Subscribe failed"
                }
                Log.d("Topic", msg)
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Stores the texts so they are still available when the job runs, then schedules a job with
     * the same id. Passing -1 picks a random id; an id of 42 stores "title42", "message42" and
     * "intent42".
     */
    fun scheduleNotification(
        title: String,
        message: String,
        intent: String,
        notificationId: Int,
        delay: Long
    ) {
        val id = if (notificationId == -1) notificationId() else notificationId
        userPreference?.putString("title$id", title)
        userPreference?.putString("message$id", message)
        userPreference?.putString("intent$id", intent)
        scheduleNotificationJob(id, delay) {  }
    }

    /**
     * Rebuilds the notification from the values stored for notificationId, falling back to
     * "title", "message" and "" for missing keys, and passes the intent string as deepLink.
     */
    fun getNotification(notificationId: Int):android.app.Notification{
        val notificationTitle = userPreference?.getString("title$notificationId", "title")
        val notificationMessage = userPreference?.getString("message$notificationId", "message")
        val notificationIntent = userPreference?.getString("intent$notificationId", "")
        return createDefaultNotification(notificationTitle, notificationMessage, notificationIntent!!)
    }

    /**
     * Removes the three keys written by scheduleNotification for this id.
     */
    fun clearNotificationFromPref(notificationId: Int){
        userPreference?.clearValues("title$notificationId")
        userPreference?.clearValues("message$notificationId")
        userPreference?.clearValues("intent$notificationId")
    }


    /**
     * Registers a job that runs NotificationJobService, with the id in its extras under
     * NOTIFICATION_ID. The window runs from delay to delay+5000 ms, so a delay of 60000 gives 60
     * to 65 s, and the job also needs a network connection of any type. Scheduling an id that is
     * already pending replaces that job. data runs only on RESULT_SUCCESS; a null scheduler makes
     * the !! throw, and the catch only prints the exception.
     */
    private fun scheduleNotificationJob(
        notificationId: Int,
        delay: Long,
        data: () -> Unit
    ) {
        try {
            val extras = PersistableBundle();
            extras.putInt(NOTIFICATION_ID, notificationId);
            val componentName =
                ComponentName(context.packageName, NotificationJobService::class.java.name);
            val jobInfo = JobInfo.Builder(notificationId, componentName)
                .setExtras(extras)
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay+5000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
            val scheduler = context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE
            ) as JobScheduler?;
            val resultCode = scheduler?.schedule(jobInfo);
            if (resultCode!! == JobScheduler.RESULT_SUCCESS) {
                data()
                Log.d("@Alex",notificationId.toString())
            }
        } catch (e: Exception) {
            System.out.print(e);
        }
    }

    /**
     * Cancelling an id with no pending job has no effect; unlike scheduling, a null JobScheduler
     * here makes the !! throw to the caller.
     */
    private fun cancelJob(context: Context, notificationId:Int) {
        val scheduler = context.getSystemService(
            Context.JOB_SCHEDULER_SERVICE
        ) as JobScheduler?
        scheduler!!.cancel(notificationId)
    }
}
