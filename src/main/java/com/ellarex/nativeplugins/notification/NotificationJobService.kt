/*
 * Posts a scheduled notification when the job scheduler runs this service. It reads the
 * notification id from the job extras, builds the notification through Notification, posts it and
 * then clears the stored entry for that id, all synchronously inside onStartJob.
 */
package com.ellarex.nativeplugins.notification

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

class NotificationJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
        val notificationId=params!!.extras!!.getInt(NOTIFICATION_ID,-1)
        Log.d("@notificationid",notificationId.toString())
        val jobId=params.jobId
        // Acts only when the extras id equals the job id, so the job must be scheduled with its id
        // set to the notification id.
        if(notificationId==jobId){
        try {
            Log.d("@notification","$notificationId Success")
            createNotificationChannel(applicationContext)
            val notificationUtils=Notification(applicationContext)
          notificationManager?.notify(notificationId, notificationUtils.getNotification(notificationId))
            // Runs only after notify returns, so a failed post leaves the stored entry in place.
            notificationUtils.clearNotificationFromPref(notificationId)
        }catch (e:Exception){
            print(e)
        }}
        return false // Return false to stop job processing
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false // Return false so the job is not rescheduled
    }




}
