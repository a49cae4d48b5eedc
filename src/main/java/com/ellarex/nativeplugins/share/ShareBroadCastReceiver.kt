package com.ellarex.nativeplugins.share

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.util.Log

class ShareBroadCastReceiver : BroadcastReceiver(){
    // Kept once for the class: Android delivers the broadcast to an instance of its own making,
    // and the latest share call's listener hears it.
    companion object {
        private var shareResult : IShareResult? = null
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, so a later
     * share replaces an earlier one's extras.
     */
    fun init(context: Context,listener : IShareResult) : IntentSender{
        shareResult = listener
        // Mutable so the chooser can add the chosen component to the broadcast
        val intentSender = PendingIntent.getBroadcast(context, 0,
                Intent(context, ShareBroadCastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
        return intentSender
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (shareResult != null){
            // The chooser puts the picked ComponentName here; the !! throws if the broadcast
            // arrives without it.
            val clickedComponent = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)!!
            val clickedAppName : String = clickedComponent.flattenToString()
            Log.d("Unity","Shared on app: $clickedAppName");
            // 1: share completed on the chosen app
            shareResult?.onShareCompleted(1,clickedAppName)
        }
    }
}
